package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;

import com.vallenex.android.ItvSession;

public abstract class BOAuthFragment extends AuthFragment {
  /**
   * tryCvaLogin becomes the getLoginData argument, and the resulting data goes to the host's
   * edgeLogin.
   */
  @Override
    protected void login(boolean tryCvaLogin) {
        ItvSession.LoginData data = getLoginData(tryCvaLogin);
        SharedLogin loginActivity = (SharedLogin) getActivity();
        loginActivity.edgeLogin(data);
    }

  @Override
    protected boolean shouldAutoLogin(Bundle args) {
        // A missing key reads as false.
        boolean autoLogin = args.getBoolean("auto_login");
         // always treat as false after first time
        args.putBoolean("auto_login", false);
        // if server url, username, and password are set, and auto login is desired
        String server = args.getString("server_url", "");
        String username = args.getString("username", "");
        String password = args.getString("password", "");
        // All three values must be non-empty for auto login to proceed.
        return autoLogin && !server.isEmpty() && !username.isEmpty() && !password.isEmpty();
    }
}
