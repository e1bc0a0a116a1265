package com.vallenex.android.itvfusion.devices.shared.interfaces;

/**
 * A view that can be shown and hidden as a whole, such as an overlay.
 */
public interface VisibilitySwitcher {

    void show();

    void hide();
}
