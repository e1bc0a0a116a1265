package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

/**
 * A listener notified when a track is chosen.
 */
public interface ITrackChooserListener {

    /**
     * Called when a track radio option is chosen.
     */
    public void onTrackRadioChosen();
}
