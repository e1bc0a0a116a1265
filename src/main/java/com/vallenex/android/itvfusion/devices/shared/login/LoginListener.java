package com.vallenex.android.itvfusion.devices.shared.login;

import android.support.annotation.Nullable;

import com.vallenex.android.ItvSession;

/**
 * The login screen currently shown by SharedLogin. SharedLogin enables and disables its input,
 * asks it for the credentials and hands it the result of a login.
 */
public interface LoginListener {

    /**
     * Enables or disables the input, e.g. while a login runs or while offline.
     */
    void setEnabled(boolean enabled);

    /**
     * Called with the login data the session returned after a successful login.
     */
    void onLoginResult(ItvSession.LoginData loginData);

    /**
     * @param cvaLogin true to build the data of the account chooser's first (user and password)
     *                 login
     * @return the data for a login, or null when the screen has none
     */
    @Nullable
    ItvSession.LoginData getLoginData(boolean cvaLogin);
}
