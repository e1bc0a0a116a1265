/*
 * Caches the device's user accounts in memory and in the app's SharedPreferences under
 * SUB_ACCOUNTS, reading and writing them through CryptoUtils with the package name as the secret.
 * The constructor loads the stored JSON array. retrieveAndStoreAccounts replaces the list with the
 * edge server's accounts, keeping the locally entered passwords and save preferences, and then
 * updates the session's current account and parental unlock string. onAccountUpdated and
 * wipeAccounts change the same stored list, and instantiate registers the manager with
 * ItvFusionApp.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersDataManager implements Singleton
{
    public static String SUB_ACCOUNTS = "sub_accounts";
    public static String SERVER_FOR_SUB_ACCOUNTS = "server_for_accounts";
    public static String SERVER_API_LEVEL = "server_api_level";


    private static String TAG = UsersDataManager.class.getSimpleName();

    private SharedPreferences preferences;
    private ItvList<UserAccountObject> accounts;
    /**
     * The package name is passed to every CryptoUtils read and write, so the same value is needed
     * to read back what was stored.
     */
    private final String secret;

    public UsersDataManager(Context context)
    {
        context = context.getApplicationContext();
        secret = context.getPackageName();
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String accountsJSONStr = CryptoUtils.getString(getSecret(), preferences, SUB_ACCOUNTS, "");
        // An empty string, whether the default or one written by wipeAccounts, means nothing is
        // stored, and accounts then stays null.
        if (!"".equalsIgnoreCase(accountsJSONStr)) {
            try {
                JSONArray accountsJSON = new JSONArray(accountsJSONStr);
                accounts = new ItvList<UserAccountObject>().parseFromJSONArray(accountsJSON, UserAccountObject.class);
            } catch (JSONException e) {
                ItvLog.e(TAG, "Problem retrieving accounts from local storage", e);
                preferences.edit().remove(SUB_ACCOUNTS).apply(); //remove problematic stored value
            }
        }
    }

    /**
     * Writes an empty string instead of removing the key, and the constructor treats both the same
     * way.
     */
    public void wipeAccounts() {
        if (accounts != null)
            accounts.clear();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SUB_ACCOUNTS, "");
        editor.apply();
    }

    public ArrayList<UserAccountObject> retrieveAndStoreAccounts(SessionDataManager session) throws EdgeCommException, IOException, JSONException {
        ItvEdgeManager edgeManager = session.getEdgeManager();
        JSONObject customerInfo = edgeManager.doWSGetAccounts(session.getMacAddress());
        JSONObject accountListJSON = customerInfo.getJSONObject("accountList");
        JSONArray accountsJSON = accountListJSON.optJSONArray("account");
        // The server may send a single object under "account" instead of an array; it is wrapped
        // in a one-element array. If neither form is present, getJSONObject throws JSONException.
        if (accountsJSON == null) { //workaround response of a single JSONObject instead of a list that the parser expects
            JSONObject singleAccount = accountListJSON.getJSONObject("account");
            accountsJSON = new JSONArray();
            accountsJSON.put(singleAccount);
        }

        ItvList<UserAccountObject> receivedAccounts = new ItvList<UserAccountObject>().parseFromJSONArray(accountsJSON, UserAccountObject.class);
        // Each stored account that equals a received one passes its entered password and save
        // preference on, so these values survive the refresh. The check compares every stored
        // account with every received one.
        if (accounts != null) {
            for (UserAccountObject storedAcc : accounts) {
                for (UserAccountObject receivedAcc : receivedAccounts) {
                    if (receivedAcc.equals(storedAcc)) {
                        receivedAcc.setUserEnteredPassword(storedAcc.getUserEnteredPassword());
                        receivedAcc.setPasswordSavePreference(storedAcc.getPasswordSavePreference());
                    }
                }
            }
        }
        // The new list and the server API level are written in one apply before the in-memory list
        // is replaced.
        SharedPreferences.Editor editor = preferences.edit();
        putAccounts(editor, receivedAccounts);
        editor.putInt(SERVER_API_LEVEL, ItvEdgeManager.getApiLevel());
        editor.apply();
        accounts = receivedAccounts;

        // The lookup runs against the new list, so the current account becomes null if the
        // session's id is no longer returned.
        session.setCurrentAccount(getCurrentAccount(session.getAccountId()));
        setUnlockString(session, customerInfo.getString("primaryAccountId"));

        return accounts;
    }

    @Override
    public Class<? extends Singleton> hashClass()
    {
        return getClass();
    }

    /**
     * Looks up the primary account by id. If it is found, its PIN becomes the parental unlock
     * string at API level SERVER_60 or above, and its password below that level. The primary flag
     * is set after the list was persisted, so storage keeps it only after a later putAccounts.
     */
    private void setUnlockString(SessionDataManager session, String primaryAccountId) {
        UserAccountObject uao = getCurrentAccount(primaryAccountId);
        if (uao != null) {
            session.getEdgeManager();
            int api_lv = ItvEdgeManager.getApiLevel();
            String unlockString = api_lv >= ItvEdgeManager.SERVER_60 ? uao.getPIN() : uao.getPassword();
            uao.setIsPrimaryAcc(true);
            session.setParentalUnlockString(unlockString);
        }
    }

    public ItvList<UserAccountObject> getAccounts() {
        return accounts;
    }

    @Nullable
    public UserAccountObject getCurrentAccount(String accountId) {
        // Returns null when there is no list, the list is empty or the id is null; otherwise it
        // returns the first exact id match.
        if (accounts == null || accounts.size() <= 0 || accountId == null)
            return null;
        for (UserAccountObject acc : accounts) {
            if (acc.getAccountId().equals(accountId))
                return acc;
        }
        return null;
    }

    public boolean areAccountsAvailable() {
        boolean available = false;
        if (accounts != null) {
            synchronized (accounts) {
                available = !accounts.isEmpty();
            }
        }
        return available;
    }

    public static void instantiate(Context context) throws JSONException
    {
        ItvFusionApp.onSingletonInstantiated(new UsersDataManager(context));
    }

    @Override
    public void cleanup()
    {
    }

    /**
     * Copies only the entered password, not the save preference, onto the first account equal to
     * user. It then rewrites the whole list to storage, or logs a warning and returns false when
     * no account matches.
     */
    public boolean onAccountUpdated(UserAccountObject user) {
        boolean updated = false;
        for (UserAccountObject account : accounts) {
            if(account.equals(user)) {
                account.setUserEnteredPassword(user.getUserEnteredPassword());
                updated = true;
                break;
            }
        }

        if(updated) {
            SharedPreferences.Editor editor = preferences.edit();
            putAccounts(editor, accounts);
            editor.apply();
        } else {
            ItvLog.w(TAG, "user not found!");
        }
        return updated;
    }

    public String getSecret()
    {
        return secret;
    }

    /**
     * Serialises every account through toJSON into one JSON array and stores it under SUB_ACCOUNTS
     * with the package-name secret; the caller must apply the editor.
     */
    private void putAccounts(SharedPreferences.Editor editor, ItvList<UserAccountObject> accounts) {
        try {
            JSONArray accountsToJSONArray = accounts.toJSONArray();
            CryptoUtils.putString(getSecret(), editor,
                                  SUB_ACCOUNTS, accountsToJSONArray.toString());
        } catch (JSONException wontHappen) {
        }
    }
}
