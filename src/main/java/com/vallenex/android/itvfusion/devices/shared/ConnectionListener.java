package com.vallenex.android.itvfusion.devices.shared;

/**
 * Implemented by the screens that react to network connectivity. The application hands every
 * connectivity change to the resumed activity when it implements this interface.
 */
public interface ConnectionListener {

    /**
     * @param connected true when a network is connected or connecting, false when it is gone
     */
    void onConnectionChanged(boolean connected);
}
