/*
 * Drives a back-office login form that can cycle through a known list of user accounts.
 * onCreateView fills the server, user, password, device and remember fields from the fragment
 * arguments and parses the optional user_accounts JSON into accounts. The arrow buttons then step
 * through that list via onClick and showUser. A text watcher on the server field hides the arrows
 * whenever that field stops equalling the server the list belongs to. At login, getLoginData turns
 * a typed name that matches a listed account into that account's id with the ACCOUNT_ID type.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountListAuthFragment extends BOAuthFragment implements View.OnClickListener, LoginListener, TextWatcher {
    private static final String TAG = AccountListAuthFragment.class.getSimpleName();

    private EditText server;
    private EditText user;
    private EditText pass;
    private EditText device;
    private CheckBox remember;

    private View leftArrow;
    private View rightArrow;
    /**
     * Resource flags: when rememberEachPassword is set, switching accounts restores each account's
     * own password and save choice, falling back to defaultRememberPassword when the account has
     * none.
     */
    private boolean rememberEachPassword;
    private boolean defaultRememberPassword;
    /**
     * Parsed from the user_accounts argument; stays null when the argument is absent or not valid
     * JSON, in which case the arrows do nothing and findUserByName returns null.
     */
    private ItvList<UserAccountObject> accounts = null;
    /**
     * Account currently shown, and the starting point for arrow navigation; it is null when the
     * initial username matched no account.
     */
    private UserAccountObject current = null;
    /**
     * Last state applied by setArrowsVisibility, so arrow visibility and listeners are only
     * touched when the server match state flips.
     */
    private boolean serverWasMatching;
    /**
     * Server URL the account list belongs to; the arrows are offered only while the server field
     * equals it exactly.
     */
    private String serverForSubAccounts;
    /**
     * Initial credentials from the arguments; when passwords are not remembered per account, only
     * the account with exactly this name gets this password back.
     */
    private String mUsername;
    private String mPassword;

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        defaultRememberPassword = getResources().getBoolean(R.bool.save_login_password);
        rememberEachPassword = getResources().getBoolean(R.bool.save_each_password);

        SessionDataManager.UsernameType defaultLoginType = SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type));
        // Reset so that the first setArrowsVisibility call for this view sees a change and applies
        // visibility.
        serverWasMatching = false;

        View view = inflater.inflate(R.layout.login_account, container, false);
        leftArrow = view.findViewById(R.id.user_arrow_left);
        rightArrow = view.findViewById(R.id.user_arrow_right);
        server = (EditText) view.findViewById(R.id.login_server);
        user = (EditText) view.findViewById(R.id.login_user);
        pass = (EditText) view.findViewById(R.id.login_pass);
        device = (EditText) view.findViewById(R.id.login_device_name);
        remember = (CheckBox) view.findViewById(R.id.login_save);

        if (SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type)) == SessionDataManager.UsernameType.CVA) {
            pass.setHint(getResources().getString(R.string.cva_login_pin_hint));
        }

        // The arguments bundle is required; string values default to empty so the later setText
        // and equals calls get non-null text.
        Bundle args = getArguments();
        serverForSubAccounts = args.getString("server_url", "");
        mUsername = args.getString("username", "");
        mPassword = args.getString("password", "");

        String deviceName = args.getString("device_name", "");
        boolean mRememberMe = args.getBoolean("remember_me", false);

        String users = args.getString("user_accounts", null);
        if (users != null) {
            try {
                // A parse failure leaves accounts null because the assignment never completes, and
                // current then stays null as well.
                accounts = new ItvList<UserAccountObject>().parseFromJSONArray(new JSONArray(users), UserAccountObject.class);
                current = findUserByName(mUsername);
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        // The watcher is attached before setText, so filling the field already runs onTextChanged
        // and sets the arrows for the initial server text.
        server.addTextChangedListener(this);
        server.setText(serverForSubAccounts);
        String predefinedServer = getString(R.string.predefined_server);
        // A non-empty predefined server replaces the argument value and hides the field; this
        // second setText fires the watcher again and hides the arrows if it differs from
        // serverForSubAccounts.
        if (!predefinedServer.isEmpty()) {
            server.setText(predefinedServer);
            server.setVisibility(View.GONE);
        }
        // Forces the matching state whatever the server text is; it has an effect only if the
        // watcher left serverWasMatching false.
        setArrowsVisibility(true);

        user.setText(mUsername);
        if (defaultLoginType == SessionDataManager.UsernameType.CVA) {
            user.setEnabled(false);
        }
        pass.setText(mPassword);
        device.setText(deviceName);
        remember.setChecked(mRememberMe);

        view.findViewById(R.id.login_button).setOnClickListener(this);

        return view;
    }

    private void setArrowsVisibility(boolean matchingServer) {
        if (matchingServer != serverWasMatching) {
            if (matchingServer) {
                // Arrows show when there is no list or more than one account; with exactly one
                // account there is nothing to cycle through.
                if (accounts == null || accounts.size() > 1) {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                    leftArrow.setOnClickListener(this);
                    rightArrow.setOnClickListener(this);
                } else {
                    leftArrow.setVisibility(View.GONE);
                    rightArrow.setVisibility(View.GONE);
                }
            } else {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            }
            serverWasMatching = matchingServer;
        }
    }

    @Override
    public void onLoginResult(ItvSession.LoginData result){}

    @Override
    @Nullable
    public ItvSession.LoginData getLoginData(boolean isOnlyForLoginAndGettingAccounts) {
        final SessionDataManager.UsernameType type;
        String username;
        final String name = user.getText().toString();
        final UserAccountObject userNamed = findUserByName(name);
        final String server = this.server.getText().toString();
        boolean remember = this.remember.isChecked();
        String password = pass.getText().toString();
        String deviceName = device.getText().toString();

        // A typed name equal to a listed account's name is sent as that account's id with type
        // ACCOUNT_ID; any other text goes as typed with type UNDEFINED.
        if (userNamed != null) {
            username = userNamed.getAccountId();
            type = SessionDataManager.UsernameType.ACCOUNT_ID;
        } else {
            username = name;
            type = SessionDataManager.UsernameType.UNDEFINED;
        }
        // The eighth argument is fixed to true here, in the position where UserPassAuthFragment
        // passes its subAccountsEnabled flag.
        return new ItvSession.LoginData(server, username, password, deviceName, type, remember, autoProvisionWithAccountId, true, isOnlyForLoginAndGettingAccounts);
    }

    @Override
    public void onClick(View v) {
        // Without an account list only the login button does anything; arrow taps return here.
        if (accounts == null && v.getId() != R.id.login_button) {
            return;
        }
        int count = accounts != null ? accounts.size() : 0;
        // indexOf gives -1 when current is null or not listed, so with 3 accounts the right arrow
        // goes to (-1+1)%3 = 0 and the left arrow to (-1-1+3)%3 = 1; adding count keeps the left
        // step non-negative, e.g. from 0 it gives (0-1+3)%3 = 2, the last.
        int currentUserIndex = accounts != null ? accounts.indexOf(current) : -1;
        switch (v.getId()) {
            case R.id.user_arrow_left:
                currentUserIndex = (currentUserIndex - 1 + count) % count;
                showUser(accounts.get(currentUserIndex));
                break;
            case R.id.user_arrow_right:
                currentUserIndex = (currentUserIndex + 1) % count;
                showUser(accounts.get(currentUserIndex));
                break;
            case R.id.login_button:
                // Hides the soft keyboard before login(false), which builds getLoginData(false)
                // and hands it to the activity's edgeLogin.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                login(false);
                break;
        }
    }

    /**
     * Puts an account into the form and makes it the current one for later arrow steps.
     */
    private void showUser(UserAccountObject user) {
        current = user;
        String name = user.getName();
        String password = user.getUserEnteredPassword();
        Boolean remember = user.getPasswordSavePreference();

        this.user.setText(name);

        // Per-account mode restores the account's entered password and save choice, using
        // defaultRememberPassword when that choice is null; otherwise the remember box is left
        // alone and the password is refilled only for the account named in the arguments and
        // cleared for all others.
        if (rememberEachPassword) {
            this.remember.setChecked(remember != null ? remember : defaultRememberPassword);
            pass.setText(password);
        } else {
            if (name.equals(mUsername)) {
                pass.setText(mPassword);
            } else {
                pass.setText("");
            }
        }
    }

    /**
     * Linear scan returning the first account whose name equals name exactly, case included; null
     * when there is no list or no match.
     */
    private UserAccountObject findUserByName(String name) {
        if (accounts == null) {
            return null;
        }
        for (UserAccountObject object : accounts) {
            if (object.getName().equals(name)) {
                return object;
            }
        }
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each edit of the server field re-checks it against serverForSubAccounts; setArrowsVisibility
     * ignores calls that don't change the state.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setArrowsVisibility(s.toString().equals(serverForSubAccounts));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
