/*
 * Shows a fixed screen from the login_no_features_enabled layout; it keeps no state and wires no
 * listeners, only inflating the view without attaching it to the container.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.itvfusion.R;

public class NoFeaturesFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_no_features_enabled, container, false);
    }
}
