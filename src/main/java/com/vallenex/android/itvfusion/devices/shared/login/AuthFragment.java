/*
 * Shared base for the login fragments. onCreate caches resource flags about device type, chooser
 * login, provisioning and sub-accounts for subclasses. onStart registers the fragment as the
 * hosting SharedLogin activity's login listener and calls login when shouldAutoLogin approves the
 * arguments, and onDestroy unregisters it. setEnabled disables or restores every nested child
 * view, keeping the earlier enabled states in mStates between a disable and the next enable.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.itvfusion.R;

import java.util.ArrayList;

public abstract class AuthFragment extends Fragment implements LoginListener {

    protected boolean isTablet;
    protected boolean isTabletAutoLoginEnabled;
    protected boolean isChooserLogin;
    protected boolean autoProvisionWithAccountId;
    protected boolean subAccountsEnabled;
    /**
     * Enabled state of each child at the last disable, keyed by view id or, for a view without an
     * id, by its position in the flattened child list.
     */
    protected SparseBooleanArray mStates = new SparseBooleanArray();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.tablet);
        isTabletAutoLoginEnabled = getResources().getBoolean(R.bool.auto_login_tablet);
        isChooserLogin = getResources().getBoolean(R.bool.login_chooser_enabled);
        autoProvisionWithAccountId = getResources().getBoolean(R.bool.auto_provision_with_account_id);
        subAccountsEnabled = getResources().getBoolean(R.bool.support_subaccounts);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The hosting activity must be a SharedLogin, or this cast fails.
        SharedLogin activity = (SharedLogin) getActivity();
        activity.setLoginListener(this);
        Bundle args = getArguments();
        if (shouldAutoLogin(args)) {
            login(false);
        }
    }

    protected abstract void login(boolean tryCvaLogin);

    @Override
    public void onDestroy() {
        ((SharedLogin) getActivity()).removeLoginListener(this);
        super.onDestroy();
    }

    protected abstract boolean shouldAutoLogin(Bundle b);

    protected void setEnabled(boolean enabled, ViewGroup view) {
        ArrayList<View> childViews = new ArrayList<View>();
        getChildViews(view, childViews);
        int count = childViews.size();
        for (int i = 0; i < count; i++) {
            View child = childViews.get(i);
            int id = child.getId();
            if (id == View.NO_ID) {
                id = i;
            }
            if (enabled) {
                // Children never recorded default to true; the base enableChild enables every
                // child regardless, and subclasses may use the saved state instead.
                Boolean savedState = mStates.get(id, true);
                enableChild(child, savedState);
            } else {
                mStates.put(id, child.isEnabled());
                child.setEnabled(false);
            }
        }
        view.setEnabled(enabled);
    }

    protected void enableChild(View child, Boolean savedState) {
        child.setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        ViewGroup view = (ViewGroup) getView();
        if (view != null) {
            setEnabled(enabled, view);
        }
    }

    /**
     * Depth-first with each parent before its children, so the list order is stable for the
     * position fallback; children inside a ViewPager are not walked.
     */
    protected static void getChildViews(ViewGroup parent, ArrayList<View> childViewsList) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            childViewsList.add(child);
            if (child instanceof ViewGroup && !(child instanceof ViewPager)) {
                getChildViews((ViewGroup) child, childViewsList);
            }
        }
    }
}
