package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;

import com.google.android.libraries.cast.companionlibrary.cast.dialog.video.VideoMediaRouteControllerDialog;
import com.google.android.libraries.cast.companionlibrary.cast.dialog.video.VideoMediaRouteControllerDialogFragment;
import com.vallenex.android.itvfusion.R;

/**
 * Creates the cast controller dialog with the app's CCLCastDialog theme and volume control
 * disabled.
 */
public class ThemedMediaRouteControllerDialogFragment extends VideoMediaRouteControllerDialogFragment {

    @Override
    public VideoMediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {

        // Wrap the context so the dialog uses the custom theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.CCLCastDialog);

        // The dialog is built on the themed wrapper, not the raw context, so its views pick up the
        // CCLCastDialog style.
        VideoMediaRouteControllerDialog customControllerDialog = new VideoMediaRouteControllerDialog(wrapper);
        // Volume control is turned off on every controller dialog this fragment creates.
        customControllerDialog.setVolumeControlEnabled(false);
        return customControllerDialog;
    }
}
