/*
 * Collects a username and password for the RS login and passes them straight to the hosting
 * SharedLogin activity's rsLogin, without building LoginData as the back-office fragments do. The
 * OK button and an approved auto-login both go through login, which shows an error dialog instead
 * when either field is empty. The skip button goes directly to the main activity.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;

/*
 *  Fragment for the UI to acquire user creds for
 *  the RS login
 */
public class RSLoginFragment extends AuthFragment implements LoginListener, View.OnClickListener {
  private EditText user;
  private EditText password;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.login_rs, container, false);
    password = (EditText)view.findViewById(R.id.login_rs_pass);

    Bundle args = getArguments();
    String userName = args.getString("username", "");
    String pass = args.getString("password", "");

    user = (EditText)view.findViewById(R.id.login_rs_user);
    // A username from the arguments is shown and locked; with none, the field stays editable.
    if (!TextUtils.isEmpty(userName)) {
      user.setText(userName);
      user.setEnabled(false);
    }

    password.setText(pass);
    view.findViewById(R.id.login_rs_okbutton).setOnClickListener(this);
    view.findViewById(R.id.login_rs_skipbutton).setOnClickListener(this);

    return view;
  }

  @Override
  protected void login(boolean tryCvaLogin) {

    String pass = password.getText().toString();
    String username = user.getText().toString();

    if (!pass.isEmpty() && !username.isEmpty()) {
      SharedLogin loginActivity = (SharedLogin)getActivity();
      loginActivity.rsLogin(username, pass);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
        .setTitle(R.string.error)
        .setMessage(R.string.enter_rs_info)
        .setPositiveButton(R.string.ok, null);
      builder.create().show();
    }
  }

  /**
   * Auto-login needs the flag plus a non-empty username and password; the flag is read without
   * being cleared.
   */
  @Override
  protected boolean shouldAutoLogin(Bundle b) {
    boolean autoLogin = b.getBoolean("auto_login");
    String pass = b.getString("password", "");
    String username = b.getString("username", "");
    return autoLogin && !pass.isEmpty() && !username.isEmpty();
  }

  /**
   * Returns null because this fragment never builds LoginData; its credentials go through rsLogin
   * instead.
   */
  @Override
  @Nullable
  public ItvSession.LoginData getLoginData(boolean cvaLogin) {
    return null;
  }

  @Override
  public void onLoginResult(ItvSession.LoginData result) {

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_rs_skipbutton:
        SharedLogin loginActivity = (SharedLogin)getActivity();
        loginActivity.startMainActivity();
        break;
      case R.id.login_rs_okbutton:
        login(false);
        break;
      default:
        break;
    }
  }
}
