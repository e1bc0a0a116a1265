// Stand-in for play-services-cast's CastDevice: only what this app and the CCL stand-in call.
package com.google.android.gms.cast;

import android.os.Bundle;

/** A receiver device; a media route carries it in its extras. */
public class CastDevice {

    private static final String KEY_DEVICE_ID = "com.google.android.gms.cast.standin.DEVICE_ID";
    private static final String KEY_FRIENDLY_NAME = "com.google.android.gms.cast.standin.FRIENDLY_NAME";

    private final String mDeviceId;
    private final String mFriendlyName;

    /** Stand-in constructor, used by the stand-in VideoCastManager. */
    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /** Returns null when the bundle carries no device (for example the default route's extras). */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || !extras.containsKey(KEY_DEVICE_ID)) {
            return null;
        }
        return new CastDevice(extras.getString(KEY_DEVICE_ID), extras.getString(KEY_FRIENDLY_NAME));
    }

    public void putInBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putString(KEY_DEVICE_ID, mDeviceId);
            bundle.putString(KEY_FRIENDLY_NAME, mFriendlyName);
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CastDevice && mDeviceId != null && mDeviceId.equals(((CastDevice) o).mDeviceId);
    }

    @Override
    public int hashCode() {
        return mDeviceId == null ? 0 : mDeviceId.hashCode();
    }

    @Override
    public String toString() {
        return "CastDevice{" + mDeviceId + ", " + mFriendlyName + "}";
    }
}
