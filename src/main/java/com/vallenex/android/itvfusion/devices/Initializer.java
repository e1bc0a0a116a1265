package com.vallenex.android.itvfusion.devices;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AccountChooserLogin;
import com.vallenex.android.utils.ItvLog;

/**
 * Launcher activity. It shows nothing: it opens the login screen, passing on what the launching
 * intent carried (a cast "media" bundle, or the content handed over by NFC), and finishes.
 */
public class Initializer extends Activity {

    private static final String TAG = Initializer.class.getSimpleName();

    /** Boolean extra of the login intent; ChooserAuthFragment reads it to allow auto login. */
    private static final String EXTRA_STARTED_FROM_INITIALIZER = "startedFromInitializer";

    /**
     * The login screen of this build: the account chooser when R.bool.login_chooser_enabled is
     * set, otherwise the plain login.
     */
    public static Class<?> getLoginClass(Resources r) {
        return r.getBoolean(R.bool.login_chooser_enabled) ? AccountChooserLogin.class : SharedLogin.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent origin = getIntent();
        Intent login = new Intent(this, getLoginClass(getResources()));
        login.putExtra(EXTRA_STARTED_FROM_INITIALIZER, true);

        if (origin != null) {
            // Cast notification: the media being cast goes on to the main screen.
            Bundle media = origin.getBundleExtra("media");
            if (media != null) {
                login.putExtra("media", media);
            }
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(origin.getAction())) {
                putNfcExtras(origin, login);
            }
        }

        startActivity(login);
        finish();
    }

    /**
     * Reads the message written by SharedMain.createNdefMessage: record 0 is "true" when the
     * sender had content, then the customer id, the content uri and the position. A stale or
     * malformed message adds nothing.
     */
    private static void putNfcExtras(Intent origin, Intent login) {
        Parcelable[] messages = origin.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0 || !(messages[0] instanceof NdefMessage)) {
            return;
        }
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length < 4 || !Boolean.valueOf(new String(records[0].getPayload()))) {
            ItvLog.i(TAG, "No content in the NFC message");
            return;
        }
        String position = new String(records[3].getPayload());
        try {
            // MainActivity parses the position as an integer.
            Integer.parseInt(position);
        } catch (NumberFormatException e) {
            ItvLog.w(TAG, "Bad NFC position " + position);
            return;
        }
        login.putExtra("NFC_CUSTOMER", new String(records[1].getPayload()));
        login.putExtra("NFC_URI", new String(records[2].getPayload()));
        login.putExtra("NFC_POSITION", position);
    }
}
