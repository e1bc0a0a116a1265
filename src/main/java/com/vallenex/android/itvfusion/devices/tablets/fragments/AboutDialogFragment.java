package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

/**
 * Dialog showing the "about" information of the application.
 */

public class AboutDialogFragment extends DialogFragment {
    /**
     * @param params whereas first is player version name or application version name
     *               and its second is want to be displayed as drm version,
     *               if not wanted should be null
     * @return the new dialog AboutDialogFragment
     */
    public static AboutDialogFragment newInstance(@Nullable Pair<String, String> params) {
        // Without params no arguments are set, so onCreateView passes a null pair to AppUtils.
        AboutDialogFragment fragment = new AboutDialogFragment();

        if (params != null) {
            Bundle args = new Bundle();
            args.putString("player", params.first);
            args.putString("drmVersion", params.second);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Pair<String, String> playerAndDrmVersionPair = null;
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString with a default also returns the default when null was stored, so a
            // null version in newInstance comes back here as "" and the pair never holds null.
            playerAndDrmVersionPair = new Pair<>(args.getString("player", ""),
                    args.getString("drmVersion", ""));
        }

        BrandingDataManager brandingDataManager = null;
        // With no session instance the branding stays null.
        if (ItvSession.getInstance() != null) {
            brandingDataManager = ItvSession.getInstance().getBranding();
        }

        return AppUtils.getAboutFragmentView(inflater, container, playerAndDrmVersionPair, brandingDataManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested here because a window rejects feature requests once
        // content has been added, and the fragment's view is added after this call.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // hide the title from the dialog
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
