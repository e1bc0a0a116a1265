/*
 * Translates numeric play result codes into statuses; the codes are not contiguous, since 99
 * follows 8.
 */
package com.vallenex.android.constants;

public enum PlayStatus {
    OK(0),
    STANDBY(1),
    PARENTAL(2),
    NOT_PURCHASED(3),
    RESTRICTED(4),
    NO_CONTENT(5),
    CANNOT_EXECUTE(6),
    REQUEST_REJECTED(7),
    TECHNICALLY_UNPLAYABLE(8),
    DEVICE_TYPE_DENIED(99),
    UNKNOWN_ERROR(-1);

    private int mValue;

    @SuppressWarnings("HardCodedStringLiteral")
    PlayStatus(int value) {
        mValue = value;
    }

    /**
     * Any code without a constant, such as 9 or 100, falls back to UNKNOWN_ERROR, the same status
     * that -1 itself maps to.
     */
    public static PlayStatus parse(int value) {
        for (PlayStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return UNKNOWN_ERROR;
    }

    public int getValue() {
        return mValue;
    }
}
