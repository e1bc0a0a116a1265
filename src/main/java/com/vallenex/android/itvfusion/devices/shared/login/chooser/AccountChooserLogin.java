/*
 * Shows the login screen as an account chooser when the session already knows user accounts, and
 * as a username and password form when it does not. Choosing the form also sets how wide the login
 * panel is on tablets. After a successful login, the chosen account id is stored encrypted as the
 * last logged user, and the chooser uses it to preselect that account. On a failed account-id
 * login, the code can retry with the primary account. Errors that concern the credentials rather
 * than the server wipe the stored accounts and credentials.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.AuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.UserPassAuthFragment;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.ItvLog;

public class AccountChooserLogin extends SharedLogin {

    private final String TAG = getClass().getSimpleName();
    public static final String LAST_LOGGED_USER = "lastSuccessfulLogin";
    public static final String NOT_POP_FROM_BACK_STACK = "NOT_POP_FROM_BACK_STACK";
    boolean isTabletAutoLoginEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isTabletAutoLoginEnabled = getResources().getBoolean(R.bool.auto_login_tablet);
        // Wipes the stored accounts and credentials when the preferences hold
        // "CVA_CLEAR_CREDENTIALS" set to "YES", unless the intent marks an account switch.
        // clearUsernameAndPassword resets the flag to "NO", so the wipe happens once per request.
        // It runs ahead of the superclass's own creation.
        if (!getIntent().getBooleanExtra("SWITCHING_ACCOUNTS", false) && getLoginPreferences().contains("CVA_CLEAR_CREDENTIALS")
                && getLoginPreferences().getString("CVA_CLEAR_CREDENTIALS", "NO").equals("YES")) {
            accounts = null;
            if (session == null) {
                session = ItvSession.getInstance();
            }
            clearCredentials(true);
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void showRSLoginDialog(String username, String password, final boolean logOut) {
        expandFlipper(false);
        super.showRSLoginDialog(username, password, logOut);
    }

    @Override
    protected AuthFragment getBOLoginFragment() {
        final Bundle args = readStoredPrefs();
        AuthFragment bOAuthFragment;
        // A non-empty account list picks the chooser. A null or empty list picks the plain form.
        if (session.getUsers().getAccounts() != null && session.getUsers().getAccounts().size() > 0) {
            expandFlipper(true);
            bOAuthFragment = new ChooserAuthFragment();
            // Marks this as a fresh chooser. The fragment then preselects the last user and may
            // auto-login, and it clears the flag after reading it.
            args.putBoolean(NOT_POP_FROM_BACK_STACK, true);
        } else {
            expandFlipper(false);
            bOAuthFragment = new UserPassAuthFragment();

        }
        bOAuthFragment.setArguments(args);
        return bOAuthFragment;
    }

    private RelativeLayout.LayoutParams getLayoutParams(int width) {
        RelativeLayout.LayoutParams flipperParams = new RelativeLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        flipperParams.addRule(RelativeLayout.BELOW, R.id.login_itv_logo);
        flipperParams.addRule(RelativeLayout.ABOVE, R.id.login_device_id);
        flipperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return flipperParams;
    }

    public void expandFlipper(boolean expand) {
        FrameLayout loginFlipper = (FrameLayout) findViewById(R.id.login_flipper);
        if (loginFlipper != null && isTablet) {
            // On tablets the panel spans the parent for the chooser, or 360 dp otherwise. At
            // density 2.0 that is 720 px. On phones the layout is left untouched.
            loginFlipper.setLayoutParams(getLayoutParams(expand ? RelativeLayout.LayoutParams.MATCH_PARENT : (int) (360 * getResources().getDisplayMetrics().density)));
        }
    }


    @Override
    protected void closeRSRetryWarning() {
        super.closeRSRetryWarning();

        // After the retry warning closes, the form gets the main dialog again, while the chooser
        // gets its wide panel back.
        if (getCurrentFragment() instanceof UserPassAuthFragment) {
            showMainLoginDialog();
        } else {
            expandFlipper(true);
        }
    }

    private void clearCredentials(boolean clearUsername) {
        if (session != null && session.getUsers() != null) {
            session.getUsers().wipeAccounts();
        }
        clearUsernameAndPassword(clearUsername);
    }

    @Override
    public Bundle readStoredPrefs() {
        Bundle bundle = super.readStoredPrefs();
        SharedPreferences preferences = getLoginPreferences();
        // Decrypts the last logged account id with the users' secret, so the chooser can preselect
        // it.
        String value = CryptoUtils.getString(session.getUsers().getSecret(), preferences, LAST_LOGGED_USER, null);
        bundle.putString(LAST_LOGGED_USER, value);
        // The intent extra overrides the resource default once. It is then set to false, so later
        // reads of the stored prefs fall back to false.
        bundle.putBoolean("auto_login_chooser_tablet", getIntent().getBooleanExtra("auto_login_chooser_tablet", isTabletAutoLoginEnabled));
        getIntent().putExtra("auto_login_chooser_tablet", false);
        return bundle;
    }


    @Override
    protected void saveLogin(@Nullable final UserAccountObject accountObject, final String username, final String password, final String server, final String port,
                             final boolean isHttps, final boolean remember, final String device) {
        super.saveLogin(accountObject, username, password, server, port, isHttps, remember, device);

        UsersDataManager userDataManager = session.getUsers();
        // Only logins with a non-empty account id are remembered as the last user.
        if (accountObject != null && !TextUtils.isEmpty(accountObject.getAccountId())) {
            SharedPreferences.Editor editor = getLoginPreferences().edit();
            CryptoUtils.putString(userDataManager.getSecret(), editor, LAST_LOGGED_USER, accountObject.getAccountId());
            editor.apply();
        }

        // Refreshes the local account copy so a later fallback to the primary account sees the
        // current list.
        if (userDataManager.areAccountsAvailable()) {
            accounts = new ItvList<>(userDataManager.getAccounts());
        }

    }

    @Override
    protected void onLoginFailed(final int erroMessageResId, ItvSession.LoginData loginData) {

        // The fallback is tried only for account-id logins with known accounts, and only when the
        // error concerns credentials. If it starts a new login, the failure is not reported.
        if (loginData != null && loginData.type == SessionDataManager.UsernameType.ACCOUNT_ID && session.getUsers().areAccountsAvailable()
                && accounts != null) {

            if (isErrorRequiringclearCredentials(erroMessageResId)) {

                //failed while entering an existing sub account, try with the primary
                ItvLog.v(TAG + "SUB ACC", "Failed to login " + getString(erroMessageResId) + " Failed user : " + loginData.username);
                if (tryFallbackLoginToMainAcc(loginData)) {
                    return; // halt auth failed message
                }
            }
        }
        // The fragment is read before the superclass handles the failure. For credential errors
        // outside the form, the main dialog is then shown.
        Fragment fragment = getCurrentFragment();
        if (isErrorRequiringclearCredentials(erroMessageResId)) {
            clearCredentials(true);
        }
        super.onLoginFailed(erroMessageResId, loginData);
        if (!(fragment instanceof UserPassAuthFragment) && isErrorRequiringclearCredentials(erroMessageResId)) {
            showMainLoginDialog();
        }


    }

    private boolean isErrorRequiringclearCredentials(int erroMessageResId) {
        // Every error except these four server and update errors counts as a credential error. So
        // an unreachable server keeps the stored credentials.
        return erroMessageResId != R.string.server_unreachable &&
                erroMessageResId != R.string.critical_server_error &&
                erroMessageResId != R.string.app_force_update_error_message &&
                erroMessageResId != R.string.generic_server_error;
    }

    private boolean tryFallbackLoginToMainAcc(final ItvSession.LoginData loginData) {
        UserAccountObject failedLoginUser = session.getUsers().getCurrentAccount(loginData.username);

        boolean supportsFallbackToMainAcc = getResources().getBoolean(R.bool.support_fallback_to_main_acc);
        // Falls back only when the resource flag allows it and the failed account is a known
        // non-primary one. It then logs in with the first primary account in the list.
        if (supportsFallbackToMainAcc && failedLoginUser != null && !failedLoginUser.isPrimaryAcc()) {
            //if the failed logged in user is not the primary, attempt to login with primary
            for (UserAccountObject user : accounts) {
                if (user.isPrimaryAcc()) {
                    loginWithPrimaryAcc(loginData, user);
                    return true;
                }
            }
        }
        return false;
    }

    private void loginWithPrimaryAcc(final ItvSession.LoginData loginData, final UserAccountObject user) {
        ItvLog.v(TAG + "SUB ACC", "Attempt to login with primary account : " + user.getAccountId());
        // Rebuilds the server URL from the failed attempt and keeps its other settings. The final
        // false asks for a full login.
        String url = ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https);
        edgeLogin(new ItvSession.LoginData(url, user.getAccountId(),
                user.getPassword(), loginData.device,
                loginData.type, loginData.remember, loginData.autoProvision,
                loginData.subAccountsEnabled, false));
    }

    private void clearUsernameAndPassword(final boolean clearUsername) {
        SharedPreferences.Editor editor = getLoginPreferences().edit();
        if (clearUsername) {
            editor.putString("USERNAME", null);
        }
        editor.putString("PASSWORD", null);
        // Resets the clear request so onCreate does not wipe the credentials again.
        editor.putString("CVA_CLEAR_CREDENTIALS", "NO");
        editor.putString(LAST_LOGGED_USER, null);
        editor.apply();
    }

    private Fragment getCurrentFragment() {
        // The active login fragment is whichever fragment sits in the login panel container.
        return getSupportFragmentManager().findFragmentById(R.id.login_flipper);
    }
}
