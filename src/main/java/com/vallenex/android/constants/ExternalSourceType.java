/*
 * Maps source type strings to constants, giving BACKOFFICE for a missing value and UNKNOWN for a
 * string that matches nothing.
 */
package com.vallenex.android.constants;

public enum ExternalSourceType {
    BACKOFFICE("BACKOFFICE"),
    // both recording kinds share the same type string; parse() resolves it to LOCAL_RECORDING
    LOCAL_RECORDING("PERSONAL_RECORDING"),
    NETWORK_RECORDING("PERSONAL_RECORDING"),
    TRANSCODED_CONTENT("TRANSCODED"),
    UNKNOWN("UNKNOWN");

    private String type;

    ExternalSourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Accepts either the type string or the constant name, and the first match in declaration
     * order wins; for example "TRANSCODED" and "TRANSCODED_CONTENT" both give TRANSCODED_CONTENT,
     * while only the name "NETWORK_RECORDING" reaches that constant.
     */
    public static ExternalSourceType parse(String str) {
        if (str != null) {
            for (ExternalSourceType type : values()) {
                if (type.type.equals(str) || type.name().equals(str)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
        return BACKOFFICE;
    }
}
