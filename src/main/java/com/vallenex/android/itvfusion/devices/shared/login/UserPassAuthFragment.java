/*
 * Plain back-office login form: onCreateView fills the server, username, password, device and
 * remember fields from the arguments. The login button hides the keyboard and calls login, which
 * through BOAuthFragment builds getLoginData and sends it to the activity's edgeLogin. The
 * username type comes from the default_username_type resource. On chooser login, a non-null result
 * in onLoginResult opens the activity's main login dialog.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;

public class UserPassAuthFragment extends BOAuthFragment implements View.OnClickListener {
  private EditText serverEdit;
  private EditText usernameEdit;
  private EditText passwordEdit;
  private EditText deviceEdit;
  private CheckBox rememberCheck;
  /**
   * Read from resources each time the view is created and sent unchanged with every login.
   */
  private SessionDataManager.UsernameType type;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    type = SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type));
    View view = inflater.inflate(R.layout.login_backoffice, container, false);

    serverEdit = (EditText) view.findViewById(R.id.login_server);
    usernameEdit = (EditText) view.findViewById(R.id.login_user);
    passwordEdit = (EditText) view.findViewById(R.id.login_pass);
    rememberCheck = (CheckBox) view.findViewById(R.id.login_save);
    deviceEdit = (EditText) view.findViewById(R.id.login_device_name);
    TextView titleTv = (TextView) view.findViewById(R.id.login_text_title);

    Bundle args = getArguments();
    // Read without defaults, so a missing key comes through as null into setText.
    String server = args.getString("server_url");
    String username = args.getString("username");
    String password = args.getString("password");
    boolean rememberMe = args.getBoolean("remember_me");
    String deviceName = args.getString("device_name");
    serverEdit.setText(server);
    usernameEdit.setText(username);
    passwordEdit.setText(password);
    deviceEdit.setText(deviceName);
    rememberCheck.setChecked(rememberMe);

    // On chooser login the remember box is hidden, except on a tablet without tablet auto-login.
    if (isChooserLogin) {
      if (!isTablet || isTabletAutoLoginEnabled) {
        rememberCheck.setVisibility(View.GONE);
      }
    }

    String predefinedServer = getResources().getString(R.string.predefined_server);
    if (!predefinedServer.isEmpty()) {
      serverEdit.setText(predefinedServer);
      serverEdit.setVisibility(View.GONE);
      // With a predefined server, the title is shown only if the layout gives it text.
      if (!TextUtils.isEmpty(titleTv.getText())) {
        titleTv.setVisibility(View.VISIBLE);
      }
    }

    view.findViewById(R.id.login_button).setOnClickListener(this);

    return view;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_button:
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // isChooserLogin reaches getLoginData as its cvaLogin flag.
        login(isChooserLogin);
        break;
    }
  }

  @Override
  public void onLoginResult(ItvSession.LoginData result) {

    if (result != null) {
      if (isChooserLogin) {
        ((SharedLogin) getActivity()).showMainLoginDialog();
      }
    }
  }

  @Nullable
  @Override
  public ItvSession.LoginData getLoginData(boolean cvaLogin) {
    String server = serverEdit.getText().toString();
    String username = usernameEdit.getText().toString();
    String password = passwordEdit.getText().toString();
    boolean remember = rememberCheck.isChecked();
    String deviceName = deviceEdit.getText().toString();
    // Provisioning is off only when the type is ACCOUNT_ID and auto_provision_with_account_id is
    // false; any other type gives true.
    boolean automaticAccountProvisioning = type != SessionDataManager.UsernameType.ACCOUNT_ID || autoProvisionWithAccountId;
    return new ItvSession.LoginData(server, username, password, deviceName, type, remember, automaticAccountProvisioning, subAccountsEnabled, cvaLogin);
  }
}
