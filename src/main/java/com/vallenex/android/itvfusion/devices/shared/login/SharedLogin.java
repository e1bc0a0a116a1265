/*
 * Runs the login screen: on creation it reads resource flags and saved login preferences, restores
 * an operator logo from the external cache, and shows either an account-list or a
 * username/password fragment in the login_flipper container, prefilled from readStoredPrefs. The
 * fragments register a LoginListener and call edgeLogin, whose session Promise either saves the
 * server fields and device id and then routes to a no-features screen, a remote-scheduler login
 * fragment or the tablet or phone main activity, or maps the error to a string resource shown in a
 * dialog. Remote-scheduler credentials go through RSLoginTask, which saves or clears them and then
 * starts the main activity or shows the RS login fragment again. Preferences live in a private
 * file named by getLoginClassName, and credential and server fields pass through CryptoUtils
 * together with the session users' secret. Connectivity changes enable or disable the listener's
 * controls and show one shared no-internet alert.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.ConnectionListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.RemoteScheduler;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Implements ConnectionListener so connectivity changes reach onConnectionChanged, which gates the
 * current fragment's controls through mLoginListener.
 */
public class SharedLogin extends AppCompatActivity implements ConnectionListener {

    private static final String TAG = SharedLogin.class.getSimpleName();

    /**
     * When the session's remote-scheduler failure code equals this value, showRSLoginDialog uses
     * RSLoginFragment; any other code gets RSFailedFragment.
     */
    public static final int RS_OLD_FAILED_RESPONSE_CODE = 410;
    /**
     * Preference key set to "YES" after a successful login where the user did not ask to be
     * remembered and the login chooser is enabled.
     */
    public static final String CHOOSER_LOGOUT_CLEAR_CREDENTIALS = "CVA_CLEAR_CREDENTIALS";
    /**
     * getLoginClassName returns one of these two strings, and that string names the
     * SharedPreferences file, so the phone and tablet layouts each keep their own login store.
     */
    private static final String PHONE_LOGIN = "com.vallenex.android.itvfusion.devices.phones.Login";
    private static final String TABLET_LOGIN = "com.vallenex.android.itvfusion.devices.tablets.Login";

    /**
     * Decoded by restorePreferences and stays null when no logo file is recorded or decoding
     * fails, in which case the layout's own image is kept.
     */
    Bitmap loginLogo;
    String loginLogoFile;

    /**
     * Starts as the activity itself; every login dialog here is built on getThemedContext, so this
     * is the one place that decides their context.
     */
    private Context mThemedContext = this;
    /**
     * Registered and cleared by the fragments through setLoginListener and removeLoginListener; it
     * is null while no fragment has registered.
     */
    private LoginListener mLoginListener;

    /**
     * Cached remote-scheduler credentials, loaded in restorePreferences with "" as the default and
     * rewritten by saveRSUsernamePassword.
     */
    private String rsUsername;
    private String rsPassword;
    /**
     * Passed to every CryptoUtils read and write, so the same value must be in place before any
     * stored credential is read back.
     */
    private String secret;

    protected boolean isTablet;
    /**
     * When true, passwords are kept on each UserAccountObject instead of under the single PASSWORD
     * key; defaultSavePassword is the fallback for SAVE_PASSWORD.
     */
    private boolean  saveEachPassword;
    private boolean defaultSavePassword;

    /**
     * Set only by getMessageForError on return code 1118 from the error's additional info, then
     * read by showError for the update button.
     */
    private String loginRestrictedUpdateUrl;
    protected boolean isLoginChooserEnabled;

    protected ItvSession session;

    /**
     * Non-null only when sub-accounts are supported and the session has accounts;
     * getBOLoginFragment picks the account-list fragment on exactly that condition.
     */
    protected ItvList<UserAccountObject> accounts;

    /**
     * Built once in onCreate and reused; the isShowing check in onConnectionChanged keeps repeated
     * offline events from stacking dialogs.
     */
    private AlertDialog alertNoInternetConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ItvFusionApp.cleanup();

        Resources res = getResources();
        isLoginChooserEnabled = getResources().getBoolean(R.bool.login_chooser_enabled);
        saveEachPassword = res.getBoolean(R.bool.save_each_password);
        defaultSavePassword = res.getBoolean(R.bool.save_login_password);
        session = ItvSession.getInstance();
        isTablet = res.getBoolean(R.bool.tablet);
        // Read before restorePreferences runs, because the stored remote-scheduler credentials are
        // read through CryptoUtils with this value.
        secret = ItvSession.getInstance().getUsers().getSecret();

        // Must run before getLoginPreferences is first used, since getLoginClassName reads
        // LayoutUtils.isTablet() to choose the preferences file.
        LayoutUtils.initialize(this, res.getDisplayMetrics(), isTablet);
        RemoteScheduler.release();

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Tablets follow the sensor between the two landscape orientations; phones are held in
        // portrait.
        setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }
        setContentView(R.layout.login);

        boolean subAccountsEnabled = res.getBoolean(R.bool.support_subaccounts);
        // Both the resource flag and the session must agree; otherwise accounts stays null and the
        // plain username/password fragment is used.
        if (subAccountsEnabled && session.getUsers().areAccountsAvailable()) {
            accounts = session.getUsers().getAccounts(); // read accounts
        }

        // Has to come before the logo check below, because it is what fills loginLogo.
        restorePreferences();
        if (null != loginLogo) {
            ((ImageView)findViewById(R.id.login_itv_logo)).setImageBitmap(loginLogo);
        }

        SharedPreferences settings = getLoginPreferences();
        // DEVICE_ID is written after each successful edge login in onArrival; on a first run it is
        // null and setDeviceId leaves the label unchanged.
        String deviceId = settings.getString("DEVICE_ID", null);
        setDeviceId(deviceId);

        showMainLoginDialog();

        // A launching intent can pass a string resource id under MESSAGE_ID to show an error on
        // arrival; 0 means no message.
        int errorMessage = getIntent().getIntExtra("MESSAGE_ID", 0);
        if (0 != errorMessage) {
            showError(errorMessage);
        }

        // Built last, after the first fragment is shown; onConnectionChanged checks for null, so
        // an event arriving earlier shows no alert.
        initAlertDialogNoInternetConnection();
    }

    private void initAlertDialogNoInternetConnection() {
        alertNoInternetConnection =
                new AlertDialog.Builder(getThemedContext())
                        .setTitle(R.string.connectivity_problem)
                        .setMessage(R.string.connectivity_problem_message)
                        .setPositiveButton(R.string.ok, null)
                        .create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called for its side effect only: when offline it disables the login controls and shows
        // the alert.
        isConnectedToInternet();
    }

    /**
     * Returns false and reports onConnectionChanged(false) when the device is neither connected
     * nor connecting; it never reports true, so controls are re-enabled only by an outside
     * connectivity event.
     */
    private boolean isConnectedToInternet() {

        boolean bRet = true;

        if (!AppUtils.isConnectedOrConnectingToInternet(this)) {
            onConnectionChanged(false);
            bRet = false;
        }

        return bRet;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((ItvFusionApp)getApplication()).releaseWakeLock();
    }


    /**
     * A null id leaves the label as it was; the label is set both at startup and on return code
     * 1103 from the error's additional info.
     */
    private void setDeviceId(String deviceId) {
        if (null != deviceId) {
            String message = getString(R.string.login_device_id) + " " + deviceId;
            ((TextView)findViewById(R.id.login_device_id)).setText(message);
        }
    }

    private void displayFragment(Fragment fragment) {
        displayFragment(fragment, false);
    }

    private void displayFragment(Fragment fragment, boolean addToStack) {
        getTransaction(fragment, addToStack).commit();
    }

    /**
     * Replaces whatever fragment is in login_flipper; with addToStack the entry is named by the
     * fragment's class, so Back or closeRSRetryWarning returns to the previous fragment. The
     * transaction is returned uncommitted.
     */
    FragmentTransaction getTransaction(Fragment fragment, boolean addToStack) {

        FragmentManager manager= getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.login_flipper, fragment);
        if (addToStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }

        return transaction;
    }

    private void showNoFeaturesEnabled() {

        // Added to the back stack so Back returns to the login fragment that led here.
        displayFragment(new NoFeaturesFragment(), true);
    }

    protected void showRSLoginDialog(String rsUsername, String rsPassword, boolean auto) {

        Fragment fragment;

        Bundle args = new Bundle();
        args.putString("username", rsUsername);
        args.putString("password", rsPassword);
        args.putBoolean("auto_login", auto);

        // Only the exact code 410 gives the plain RS login fragment; every other code, including
        // 0, gives RSFailedFragment.
        if (session.getRsLoginFailedCode() == RS_OLD_FAILED_RESPONSE_CODE) {
            fragment = new RSLoginFragment();
        } else {
            fragment = new RSFailedFragment();
        }

        fragment.setArguments(args);
        // Put on the back stack so closeRSRetryWarning can pop back to the main login fragment.
        displayFragment(fragment, true);
    }

    protected AuthFragment getBOLoginFragment() {

        AuthFragment af;

        // The same Bundle prefills either fragment type; it carries the user_accounts JSON only
        // when accounts is non-null.
        Bundle args = readStoredPrefs();

        if (accounts != null) {

            af = new AccountListAuthFragment();

        } else {
            af = new UserPassAuthFragment();
        }

        af.setArguments(args);

        return af;
    }

    protected void showMainLoginDialog() {

        // Not added to the back stack, so it becomes the base entry that later fragments pop back
        // to.
        displayFragment(getBOLoginFragment());
    }


    protected SharedPreferences getLoginPreferences() {
        // Depends on LayoutUtils having been initialized, because getLoginClassName chooses the
        // file name from its tablet flag.
        return getSharedPreferences(getLoginClassName(), Context.MODE_PRIVATE);
    }

    /**
     * Updates the in-memory copies as well, so a later edgeLogin that needs RS credentials uses
     * these values without rereading preferences.
     */
    private void saveRSUsernamePassword(String username, String password) {
        rsUsername = username;
        rsPassword = password;
        SharedPreferences.Editor editor = getLoginPreferences().edit();
        CryptoUtils.putString(secret, editor, "REMOTE_SCHEDULER_USERNAME", username);
        CryptoUtils.putString(secret, editor, "REMOTE_SCHEDULER_PASSWORD", password);
        editor.apply();
    }

    /**
     * Disables the listener's controls before switching activities, then picks the tablet or phone
     * MainActivity from isTablet.
     */
    void startMainActivity() {
        ItvLog.i(TAG, "Login successful");

        if (mLoginListener != null) {
            mLoginListener.setEnabled(false);
        }

        Class<?> mainclass;
        if (isTablet)
            mainclass = com.vallenex.android.itvfusion.devices.tablets.MainActivity.class;
        else
            mainclass = com.vallenex.android.itvfusion.devices.phones.MainActivity.class;

        Intent activityIntent = new Intent(this, mainclass);
        Intent originIntent = getIntent();
        String customer = originIntent.getStringExtra("NFC_CUSTOMER");
        // NFC extras are forwarded only when the NFC customer equals the logged-in customer; for
        // example, a tag for customer "A" is dropped after logging in as "B", and then only a cast
        // "media" bundle, if present, is passed on.
        if (null != customer && customer.equals(session.getSessionData().getCustomerId())) {
            activityIntent.putExtra("NFC_CUSTOMER", customer);
            activityIntent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
            activityIntent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
        }
        else if (originIntent.hasExtra("media")) { // cast stuff
            Bundle bundle = originIntent.getBundleExtra("media");
            activityIntent.putExtra("media", bundle);
        }

        startActivity(activityIntent);
        // Finishing removes the login screen, so Back from the main activity does not return to
        // it.
        finish();
    }

    /**
     * Clears accounts both here and in the session's users, then saves the login with null
     * username and password while keeping address, port, https and device; the redisplayed
     * fragment is therefore the username/password one.
     */
    private void invalidateLoginPreferences(ItvSession.LoginData loginData) {
        accounts = null;
        session.getUsers().wipeAccounts();

        saveLogin(null, null, null, loginData.address, loginData.port, loginData.https, defaultSavePassword, loginData.device);
        showMainLoginDialog();
    }

    private void restorePreferences() {
        // The logo file name comes from the default shared preferences, not the login file, and
        // the file is read from the external cache directory.
        loginLogoFile = (PreferenceManager.getDefaultSharedPreferences(this)).getString("LOGIN_LOGO_FILE", null);
        if (null != loginLogoFile) {
            ItvLog.i(TAG, "operator logo found in files: " + loginLogoFile);
            InputStream is = null;
            try {
                is = new FileInputStream(new File(SharedLogin.this.getExternalCacheDir(), loginLogoFile));

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes as if the image were at the default density (160 dpi) and scales to the
                // screen; on a 320 dpi screen a 100-pixel-wide logo comes out 200 pixels wide.
                options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
                options.inScaled = true;

                // decodeStream returns null for unreadable data, which leaves loginLogo null and
                // the layout's own image in place.
                loginLogo = BitmapFactory.decodeStream(is, null, options);

                ItvLog.d(TAG, "Login screen logo found");
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (Exception ignored) {}
            }
        } else {
            ItvLog.i(TAG, "operator logo not found in files");
        }

        SharedPreferences settings = getLoginPreferences();
        // Missing keys fall back to "", so rsUsername and rsPassword are never null after this.
        rsUsername = CryptoUtils.getString(secret, settings, "REMOTE_SCHEDULER_USERNAME", "");
        rsPassword = CryptoUtils.getString(secret, settings, "REMOTE_SCHEDULER_PASSWORD", "");
    }

    /**
     * Builds the Bundle used as fragment arguments, with keys server_url, username, password,
     * remember_me, device_name, auto_login and, when accounts exist, user_accounts.
     */
    public Bundle readStoredPrefs() {

        SharedPreferences settings = getLoginPreferences();

        String address = CryptoUtils.getString(secret, settings, "SERVER_ADDRESS", "");
        String port = CryptoUtils.getString(secret, settings, "SERVER_PORT", "");
        String name = CryptoUtils.getString(secret, settings, "USERNAME", "");
        // The stored USERNAME may be an account id; it is swapped for that account's name when one
        // matches.
        name = getUserForAccountId(name);

        String password = "";
        // With per-account passwords, the password comes from the matching account object; an
        // empty result falls through to the shared PASSWORD key below.
        if (saveEachPassword) { // if force save each password for this device then retrieve from account object
            UserAccountObject userAccountObject = getUserAccountObject(name);
            if (null != userAccountObject) {
                password = userAccountObject.getUserEnteredPassword();
            }
        }
        if (TextUtils.isEmpty(password)) {
            password = CryptoUtils.getString(secret, settings, "PASSWORD", "");
        }

        // SAVE_PASSWORD defaults to the resource flag, and SERVER_HTTPS defaults to true for a
        // first run.
        boolean storePassword = settings.getBoolean("SAVE_PASSWORD", defaultSavePassword);
        boolean https = settings.getBoolean("SERVER_HTTPS", true);
        String deviceName = settings.getString("DEVICE_NAME", Build.MODEL);

        // A non-empty predefined_server resource overrides the stored address, port and https
        // flags completely.
        String serverUrl = getString(R.string.predefined_server);
        if (TextUtils.isEmpty(serverUrl))
            serverUrl = ItvEdgeManager.makeAddress(address, port, https);

        // Auto-login only when LOGGED_IN is exactly "YES"; this class writes "NO" after a failed
        // login and when a remote-scheduler login is still pending.
        boolean loggedIn = "YES".equals(settings.getString("LOGGED_IN", "NO"));

        Bundle res = new Bundle();

        res.putString("server_url", serverUrl);
        res.putString("username", name);
        res.putString("password", password);
        res.putBoolean("remember_me", storePassword);
        res.putString("device_name", deviceName);
        res.putBoolean("auto_login", loggedIn);

        if (accounts != null) {
            try {
                // On a JSONException the user_accounts key is left out and the rest of the Bundle
                // is still returned.
                res.putString("user_accounts", this.accounts.toJSONArray().toString());
            } catch (JSONException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        return res;
    }

    /**
     * Saves the server fields and username, and clears SERVER_FOR_SUB_ACCOUNTS. The password is
     * kept only when savePassword is true, otherwise "" is stored. With per-account passwords and
     * a known account it goes on the account object and the session users are told of the update,
     * leaving the PASSWORD key as it was.
     */
    protected void saveLogin(@Nullable UserAccountObject userAccountObject, String username, String password,
                             String address, String port, boolean https, boolean savePassword, String deviceName) {
        SharedPreferences.Editor editor = getLoginPreferences().edit();

        editor.putBoolean("SAVE_PASSWORD", savePassword);
        editor.putBoolean("SERVER_HTTPS", https);
        CryptoUtils.putString(secret, editor, "USERNAME", username);
        CryptoUtils.putString(secret, editor, "SERVER_ADDRESS", address);
        CryptoUtils.putString(secret, editor, "SERVER_PORT", port);
        editor.putString("DEVICE_NAME", deviceName);
        editor.remove(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS);

        // For example, savePassword false with password "abc" stores "", so the next
        // readStoredPrefs prefills an empty password field.
        final String password2Save =  (savePassword ? password : "");
        if (saveEachPassword && userAccountObject != null) {
            userAccountObject.setUserEnteredPassword(password2Save);
            userAccountObject.setPasswordSavePreference(savePassword);
            session.getUsers().onAccountUpdated(userAccountObject);
        } else {
            CryptoUtils.putString(secret, editor, "PASSWORD", password2Save);
        }

        editor.apply();
    }

    /**
     * Linear search by exact name; returns null when accounts or the name is null, or when nothing
     * matches.
     */
    private UserAccountObject getUserAccountObject(String accountName) {
        if (accounts != null && accountName != null ) {
            for (UserAccountObject userAccountObject : accounts) {
                if (accountName.equals(userAccountObject.getName())) {
                    return userAccountObject;
                }
            }
        }
        return null;
    }

    /**
     * Returns the name of the account whose id as a string equals the input; for example "1234"
     * becomes that account's name when one has account id 1234, and any other input, including
     * null, is returned unchanged.
     */
    private String getUserForAccountId(String name) {

        if (accounts != null && name != null ) {
            for (UserAccountObject acct : accounts) {
                if (name.equals(String.valueOf(acct.getAccountId()))) {
                    return String.valueOf(acct.getName());
                }
            }
        }

        return name;
    }

    /**
     * Chooses the title and an optional action button from the message id. For example,
     * login_failed gets the wrong_credentials title and a single Dismiss button, while
     * max_companion_devices gets no title and a button that opens the manage-devices URL.
     */
    private void showError(@StringRes int errorMessageId) {
        int titleRes = 0;
        int btnRes = 0;
        String url = null;
        switch (errorMessageId) {
            case R.string.login_failed:
                titleRes = R.string.wrong_credentials;
                break;
            case R.string.external_account_not_subscribed_for_minerva:
                btnRes = R.string.sign_up;
                url = getString(R.string.login_url_register);
                break;
            case R.string.max_companion_devices:
                btnRes = R.string.manage_provisioned_devices;
                url = getString(R.string.url_manage_devices);
                break;
            case R.string.app_force_update_error_message:
                titleRes = R.string.update_required;
                // Relies on getMessageForError having stored the update URL from the same error
                // just before this call.
                url = loginRestrictedUpdateUrl;
                btnRes = R.string.update;
                break;
        }
        AlertDialog error = new AlertDialog.Builder(getThemedContext()).create();
        if (0 != titleRes) {
            error.setTitle(titleRes);
        } else {
            error.setTitle(null);
        }
        error.setMessage(getString(errorMessageId));

        int res = R.string.dismiss;
        final String s = url;
        // The action button is added only when both the button label and the URL are present; then
        // the other button reads Cancel instead of Dismiss.
        if (btnRes != 0 && !TextUtils.isEmpty(url)) {
            res = R.string.cancel;
            error.setButton(DialogInterface.BUTTON_POSITIVE, getString(btnRes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.goToExternalUrl(SharedLogin.this, s, getThemedContext());
                }
            });
        }
        error.setButton(DialogInterface.BUTTON_NEGATIVE, getString(res), (DialogInterface.OnClickListener) null);

        error.show();
    }

    protected void onLoginFailed(int errorMessageId, ItvSession.LoginData loginData) {
        showError(errorMessageId);

        // Only this error wipes the saved login, so the user must enter new credentials.
        if (errorMessageId == R.string.email_login_required) {
            invalidateLoginPreferences(mLoginListener.getLoginData(false));
        }
    }

    /**
     * Does nothing when offline, because isConnectedToInternet has already shown the alert.
     * Otherwise it locks the controls, holds a wake lock that onPause releases, shows a progress
     * dialog and waits for the session's login Promise.
     */
    protected void edgeLogin(final ItvSession.LoginData loginData) {

        if (isConnectedToInternet()) {

            if (mLoginListener != null) {
                mLoginListener.setEnabled(false);
            }
            ((ItvFusionApp) getApplication()).acquireWakeLock();

            final ProgressDialog progressDialog = ProgressDialog.show(getThemedContext(), null, getText(R.string.logging_in), false);
            progressDialog.show();

            session
                    .login(loginData)
                    .subscribe(new Promise.UICallback<ItvSession.LoginData>(this) {

                        // Shared by both outcomes: it closes the progress dialog, passes the
                        // result to the listener only for an accounts-only login, and re-enables
                        // the controls.
                        private void onFinish(ItvSession.LoginData parseResult) {

                            progressDialog.dismiss();

                            if (mLoginListener != null) {
                                if (parseResult != null && parseResult.isOnlyForLoginAndGettingAccounts) {
                                    mLoginListener.onLoginResult(parseResult);
                                }
                                mLoginListener.setEnabled(true);
                            }
                        }

                        @Override
                        protected void onArrival(ItvSession.LoginData parseResult) {

                            // Runs first, so the controls are enabled again even when the steps
                            // below start another activity.
                            onFinish(parseResult);

                            SessionDataManager sessionData = session.getSessionData();

                            String accountId = sessionData.getAccountId();
                            UserAccountObject currentAccount = session.getUsers().getCurrentAccount(accountId);
                            // Saves under the account that matches the session's account id, so
                            // per-account passwords go to the right UserAccountObject.
                            saveLogin(currentAccount, parseResult.username, parseResult.password, parseResult.address, parseResult.port, parseResult.https, parseResult.remember, parseResult.device);
                            SharedPreferences.Editor editor = getLoginPreferences().edit();
                            editor.putString("DEVICE_ID", sessionData.getDeviceId());
                            if (!parseResult.remember && isLoginChooserEnabled) {
                                editor.putString(CHOOSER_LOGOUT_CLEAR_CREDENTIALS, "YES");
                            }
                            editor.apply();


                            // An accounts-only login stops after saving; the listener has already
                            // received the result in onFinish.
                            if (!parseResult.isOnlyForLoginAndGettingAccounts) {
                                if (!sessionData.hasAnyFeature()) {
                                    showNoFeaturesEnabled();
                                } else if (null == session.getRemoteScheduler()) {
                                    if (sessionData.hasRS()) {
                                        String username = session.getSessionData().getRemoteSchedulerData().optString("userName");
                                        // The server-supplied RS user name wins; the cached
                                        // rsUsername fills in only when it is empty.
                                        if (username.isEmpty()) username = rsUsername;
                                        showRSLoginDialog(username, rsPassword, parseResult.remember);

                                        // The editor was applied above; this second apply writes
                                        // LOGGED_IN "NO", so a relaunch before the RS step
                                        // finishes does not auto-login.
                                        editor.putString("LOGGED_IN", "NO");
                                        editor.apply();
                                    }
                                    else {
                                        startMainActivity();
                                    }
                                }
                                else {
                                    startMainActivity();
                                }
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            ItvLog.d(TAG, "Login failed", e);

                            // Passing null means nothing is forwarded to the listener; only the
                            // controls are re-enabled.
                            onFinish((ItvSession.LoginData) null);

                            try {
                                onLoginFailed(getMessageForError(e), loginData);
                            } catch (Resources.NotFoundException nfe) {
                                ItvLog.w(TAG, "the error thrown by login does not carry a valid string resource id");
                            }

                            SharedPreferences.Editor editor = getLoginPreferences().edit();
                            editor.putString("LOGGED_IN", "NO");
                            editor.apply();
                        }
                    });
        }
    }

    /**
     * An EdgeCommException is mapped by its return code; any other exception, or an exception
     * without an error object, becomes server_unreachable.
     */
    private int getMessageForError(Throwable exception) {
        int messageId = 0;

        if (exception instanceof EdgeCommException) {
            EdgeCommError error = ((EdgeCommException) exception).getError();
            messageId = getMessageForError(error);
        }

        if (messageId == 0) {
            messageId = R.string.server_unreachable;
        }

        return messageId;
    }

    /**
     * Maps an edge return code to a message string; a null error returns 0, and codes not listed
     * get generic_server_error. For example, 1108 gives max_companion_devices, which showError
     * pairs with a manage-devices button.
     */
    private int getMessageForError(EdgeCommError error) {

        int messageId = 0;

        if (null != error) {
            switch (error.getReturnCode()) {
                case 401: // unauthorized, login failed
                    messageId = R.string.login_failed;
                    break;
                case 457: // authentication server unreachable
                    messageId = R.string.auth_server_unreachable;
                    break;
                case 458: // customer not recognized
                    messageId = R.string.customer_not_recognized;
                    break;
                case 459: // customer not a Minerva customer
                    messageId = R.string.external_account_not_subscribed_for_minerva;
                    break;
                case 460: // customer exists, but no longer active
                    messageId = R.string.inactive_customer_error;
                    break;
                case 500: // internal server error
                    messageId = R.string.critical_server_error;
                    break;
                case 1105: // provisioning problem
                    messageId = R.string.provision_problem;
                    break;
                case 1108: // maximum number of devices reached for this customer
                    messageId = R.string.max_companion_devices;
                    break;
                case 1109: // email login required
                    messageId = R.string.email_login_required;
                    break;
                case 1111: // device is inactive
                case 1113:
                    messageId = R.string.inactive_device_error;
                    break;
                case 1112: // login geo-blocked
                    messageId = R.string.login_geo_blocked;
                    break;
                case 1118: // update required
                    messageId = R.string.app_force_update_error_message;
                    // Besides choosing the message, codes 1118 and 1103 store the error's
                    // additional info, as the update URL and the shown device id.
                    loginRestrictedUpdateUrl = error.getAdditionalInfo();
                    break;
                case 1103: // the device is deprovisioned
                    messageId = R.string.deprovisioned_devices_contact_provider;
                    setDeviceId(error.getAdditionalInfo());
                    break;
                default:
                    messageId = R.string.generic_server_error;
            }
        }

        return messageId;
    }

    void rsLogin(String username, String password) {

        // The task holds the activity only weakly and performs the RS login off the UI thread.
        new RSLoginTask(this, username, password).exec();
    }

    /**
     * Opens the URL held as the clicked view's String tag; a view with any other tag, or none,
     * does nothing.
     */
    public void goToUrl(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) {
            AppUtils.goToExternalUrl(this, (String)tag, getThemedContext());
        }
    }

    /**
     * Uses custom title and message views so the title can be centred and coloured, and the help
     * text can be selected.
     */
    public void helpOption(View v) {
        Resources res = getResources();

        TextView title = new TextView(this);
        title.setText(R.string.information);
        title.setPadding(10, 10, 10, 10);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);

        final int primary = ResourcesCompat.getColor(getResources(), R.color.primary, null);

        title.setTextColor(primary);
        TextView msg = new TextView(this);
        msg.setText(R.string.text_help_linkout);

        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(10, 10, 10, 10);
        msg.setTextIsSelectable(true);
        res.getString(R.string.text_help_linkout);

        AlertDialog dlg = new AlertDialog
                .Builder(this)
                .setCustomTitle(title)
                .setView(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
        dlg.show();
        TextView textView = (TextView)dlg.findViewById(android.R.id.message);
        if (null != textView) {
            textView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Only OK continues to the main activity; dismissing the dialog any other way keeps the user
     * on the login screen.
     */
    public void showRSWillNotWorkWarning() {
        AlertDialog warning = new AlertDialog.Builder(getThemedContext()).create();
        warning.setTitle(getResources().getString(R.string.warning));
        warning.setMessage(getString(R.string.rs_failed_continue_warning_msg));
        warning.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMainActivity();
            }
        });
        warning.show();
    }

    /**
     * OK pops back to the previous fragment through closeRSRetryWarning; Cancel only closes the
     * dialog.
     */
    public void showRSRetryWarning() {
        AlertDialog warning = new AlertDialog.Builder(getThemedContext()).create();
        warning.setTitle(getResources().getString(R.string.warning));
        warning.setMessage(getString(R.string.rs_failed_retry_warning_ms));
        warning.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeRSRetryWarning();
            }
        });
        warning.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (Message) null);

        warning.show();
    }

    protected void closeRSRetryWarning() {
        // Pops right away, removing the fragment entry last added with addToStack, such as an RS
        // fragment.
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Asks for confirmation before invalidateLoginPreferences wipes the saved username, password
     * and accounts while keeping the server settings.
     */
    public void clearCredentials(View v) {

        AlertDialog error = new AlertDialog.Builder(getThemedContext()).create();

        error.setTitle(null);
        error.setMessage(getString(R.string.clear_credentials_warning_message));
        error.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.clear_credentials_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                invalidateLoginPreferences(mLoginListener.getLoginData(false));
            }
        });

        error.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (AlertDialog.OnClickListener) null);

        error.show();
    }

    /**
     * Static so other code can open the same preferences file, but it reads LayoutUtils, so
     * LayoutUtils.initialize must have run first.
     */
    public static String getLoginClassName() {
        String ret = TABLET_LOGIN;
        if (!LayoutUtils.isTablet()) {
            ret = PHONE_LOGIN;
        }
        return ret;
    }

    /**
     * Replaces any previously registered listener; the argument must be non-null because its class
     * name is logged.
     */
    void setLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
        ItvLog.d(TAG, "login listener set " + loginListener.getClass().getName());
    }

    /**
     * Clears only when the same instance is still registered, so an older fragment removing itself
     * late cannot drop a newer fragment's listener.
     */
    void removeLoginListener (LoginListener loginListener) {
        if (mLoginListener == loginListener) {
            mLoginListener = null;
            ItvLog.d(TAG, "login listener removed " + loginListener.getClass().getName());
        } else {
            ItvLog.d(TAG, "login listener remove skipped for " + loginListener.getClass().getName());
        }
    }

    protected Context getThemedContext() {
        return mThemedContext;
    }

    /**
     * Ignored while no listener is registered; going offline shows the shared alert once and
     * disables the controls, and reconnecting only re-enables them.
     */
    @Override
    public void onConnectionChanged(boolean connected) {

        if (null != mLoginListener) {
            if (connected) {
                mLoginListener.setEnabled(true);
            } else {
                if ((null != alertNoInternetConnection) && !alertNoInternetConnection.isShowing()) {
                    alertNoInternetConnection.show();
                }
                mLoginListener.setEnabled(false);
            }
        }
    }

    /**
     * Logs into the remote scheduler in the background and returns 0 on success, the scheduler's
     * communication code on a comm failure, or -1 otherwise.
     */
    private final class RSLoginTask extends ParallelTask<Void, Void, Integer> {

        /**
         * A weak reference, so a pending task does not keep a finished activity in memory; each
         * phase checks whether the activity still exists.
         */
        private final WeakReference<SharedLogin> mContext;
        private final String password;
        private final String username;

        private ProgressDialog pd;

        RSLoginTask(SharedLogin context, String username, String password) {
            super();

            this.mContext = new WeakReference<>(context);
            this.password = password;
            this.username = username;
        }

        @Override
        protected void onPreExecute() {

            final SharedLogin activity = mContext.get();

            if (null != activity) {
                pd = ProgressDialog.show(activity.getThemedContext(),
                        null,
                        activity.getString(R.string.rs_login),
                        true);
            } else {
                // With no activity left, the task is cancelled before any dialog is created.
                cancel(true);
            }

        }

        @Override
        protected Integer doInBackground(Void... params) {

            final SharedLogin activity = mContext.get();
            final SessionDataManager sessionDataManger = (activity != null ? activity.session.getSessionData() : null);

            if (activity != null && sessionDataManger != null) {
                try {
                    // The chosen user name is written into the session's RS data, which is then
                    // passed to initRemoteScheduler together with the account id and password.
                    sessionDataManger.getRemoteSchedulerData().put("userName", username);
                    activity.session.initRemoteScheduler(
                            sessionDataManger.getRemoteSchedulerData(),
                            sessionDataManger.getAccountId(),
                            password);
                    ItvLog.d(TAG, "RS login " + activity.session.getRemoteScheduler());
                    return 0;
                } catch (JSONException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (RemoteScheduler.RemoteSchedulerCommException e) {
                    ItvLog.d(TAG, "RS Comm exception " + e.getCode());
                    // The code is returned so onPostExecute can tell a 401 apart from other
                    // failures.
                    return Integer.valueOf(e.getCode());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, "Can't instantiate Remote Scheduler", e);
                }
            }

            // Reached on a JSON or instantiation failure, or when the activity or session data is
            // gone.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {

            final SharedLogin activity = mContext.get();
            pd.dismiss();

            if (null != activity) {
                if (0 == result.intValue()) {

                    // RS credentials are kept only when SAVE_PASSWORD is true, defaulting to false
                    // here; otherwise the stored pair is cleared.
                    if (activity.getLoginPreferences().getBoolean("SAVE_PASSWORD", false)) {
                        activity.saveRSUsernamePassword(username, password);
                    } else {
                        activity.saveRSUsernamePassword(null, null);
                    }

                    activity.startMainActivity();
                } else {
                    int id = R.string.server_unreachable;
                    // A 401 or an empty username or password gives login_failed; any other
                    // non-zero result, such as -1, gives server_unreachable.
                    if (401 == result || (null == username || username.isEmpty()) || (null == password || password.isEmpty())) {
                        id = R.string.login_failed;
                    }

                    SharedLogin.this.showError(id);

                    // The stored and cached RS credentials are cleared, and the RS fragment is
                    // shown again empty with auto-login off.
                    SharedLogin.this.rsUsername = "";
                    SharedLogin.this.saveRSUsernamePassword("", "");
                    activity.showRSLoginDialog("", "", false);
                }
            }
        }

    }
}
