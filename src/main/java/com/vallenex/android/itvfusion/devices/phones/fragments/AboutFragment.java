/*
 * Shows the About screen, with the view built by AppUtils.getAboutFragmentView from the branding
 * and an optional pair of version strings.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

public class AboutFragment extends ItvFragment {

    /**
     * Arguments are attached only when both strings are non-empty; otherwise the fragment has no
     * arguments Bundle.
     */
    public static AboutFragment newInstance(@Nullable String playerNameAndVersion, @Nullable String drmVersion) {
        AboutFragment fragment = new AboutFragment();
        if (!TextUtils.isEmpty(playerNameAndVersion) && !TextUtils.isEmpty(drmVersion)) {
            Bundle bundle = new Bundle();
            bundle.putString("player", playerNameAndVersion);
            bundle.putString("drmVersion", drmVersion);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Versions are taken from the parent object only when it is a Pair; in any other case null
        // is passed and the shared helper builds the view without them.
        Pair<String, String> versions = null;
        Object o = getParentObject();
        if (o instanceof Pair) {
            versions = (Pair<String, String>) o;
        }
        return AppUtils.getAboutFragmentView(inflater, container, versions, brandingDataManager);
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {

    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.ABOUT;
    }

    @Override
    protected View getContentView(ViewGroup parent) throws InstantiationException {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup parent) throws InstantiationException {
        return null;
    }

}
