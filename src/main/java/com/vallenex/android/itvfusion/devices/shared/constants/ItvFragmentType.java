package com.vallenex.android.itvfusion.devices.shared.constants;

/**
 * Contains aliases for the different device-specific fragments.
 *
 */
public enum ItvFragmentType {
    /**
     * Each SharedFragment subclass reports one of these values from getType().
     */
    LIVE_TV,
    VOD,
    REMOTE,
    MAIN,
    DETAILS,
    SEARCH,
    RECORDINGS,
    MULTISCREEN,
    SCHEDULES,
    SOURCES,
    RECOMMENDATIONS,
    ABOUT,
    CAST,
    APP_LIBRARY
}
