package com.vallenex.android.constants;

/**
 * Kinds of multiscreen device. The name is sent to the multiscreen server as the device type.
 */
public enum ItvScreenType {
    ANDROID_PHONE,
    ANDROID_TABLET,
    IPHONE,
    IPAD,
    STB
}
