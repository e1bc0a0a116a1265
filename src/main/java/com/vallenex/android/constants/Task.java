package com.vallenex.android.constants;

/**
 * Recording mark of an EPG programme, as computed by RecordingsDataManager.
 */
public enum Task {
    UNSCHEDULED,
    SINGLE_RECORDING,
    SERIES_RECORDING,
    SINGLE_RECORDING_DISABLED,
    SERIES_RECORDING_DISABLED,
    CONFLICTING_RECORDING,
    SINGLE_ASSET,
    SERIES_ASSET,
    FAILED_ASSET
}
