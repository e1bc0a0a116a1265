package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.interfaces.VideoDetails;

/**
 * A place that shows the details of the content being played.
 */
public interface DetailsOverlay {

    /**
     * Removes the details shown.
     */
    void clear();

    /**
     * Shows the given details, replacing the previous ones.
     */
    void onDetailsUpdated(VideoDetails details);
}
