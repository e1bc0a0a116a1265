package com.vallenex.android.interfaces;

/**
 * A recording device: a local PVR or the network DVR. Implemented by
 * {@link com.vallenex.android.interfaces.impl.RecorderImpl}. Not Parcelable.
 */
public interface RecorderUnit
{
    /**
     * The device states sent by the Remote Scheduler. The names must match exactly.
     */
    enum DvrState
    {
        RUNNING,
        NOTRESPONDING
    }

    boolean isRunning();

    boolean isNDVR();

    boolean isPVREnabled();

    /**
     * @return the Remote Scheduler device id ("Network DVR" or "ip:port")
     */
    String getRSDeviceId();

    String getXtvDeviceId();

    String getName();
}
