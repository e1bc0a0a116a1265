package com.vallenex.android.constants;

/**
 * Status of a Remote Scheduler recording task or recorded asset. Parcelled by ordinal.
 */
public enum ScheduleStatus {
    TASK_PENDING,
    TASK_RECORDING,
    TASK_DISABLED,
    ASSET_WRITABLE,
    ASSET_FULL,
    ASSET_INGESTED,
    ASSET_FAILED,
    INVALID;

    /**
     * Parses a task "state" or an asset "writeStatus".
     * <ul>
     *     <li>task states have the form PHASE.DETAIL: "IDLE.ATRISK" is TASK_DISABLED, any other
     *     "IDLE..." is TASK_PENDING and "ACTIVE..." is TASK_RECORDING;
     *     <li>asset write statuses are "WRITABLE", "FULL", "INGESTED" and "FAILED".
     * </ul>
     * Anything else, null included, is INVALID.
     */
    public static ScheduleStatus parse(String value) {
        if (value == null) {
            return INVALID;
        }
        if (value.equals("IDLE.ATRISK")) {
            return TASK_DISABLED;
        }
        if (value.equals("IDLE") || value.startsWith("IDLE.")) {
            return TASK_PENDING;
        }
        if (value.equals("ACTIVE") || value.startsWith("ACTIVE.")) {
            return TASK_RECORDING;
        }
        switch (value) {
            case "WRITABLE":
                return ASSET_WRITABLE;
            case "FULL":
                return ASSET_FULL;
            case "INGESTED":
                return ASSET_INGESTED;
            case "FAILED":
                return ASSET_FAILED;
            default:
                return INVALID;
        }
    }

    public boolean isTaskStatus() {
        return this == TASK_PENDING || this == TASK_RECORDING || this == TASK_DISABLED;
    }

    public boolean isAssetStatus() {
        return this == ASSET_WRITABLE || this == ASSET_FULL || this == ASSET_INGESTED || this == ASSET_FAILED;
    }
}
