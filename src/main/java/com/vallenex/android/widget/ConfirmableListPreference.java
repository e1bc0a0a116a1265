/*
 * A list preference that applies a choice only when the dialog's positive button is pressed:
 * tapping an entry just records its index, and the button handler checks it with the change
 * listener before setting the value. It works as a normal preference dialog through
 * onPrepareDialogBuilder, or standalone through showDialogCompat, which reads the current value
 * from the given SharedPreferences and writes a confirmed value back there.
 */
package com.vallenex.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.vallenex.android.R;
import com.vallenex.android.utils.ItvLog;

public class ConfirmableListPreference extends ListPreference implements DialogInterface.OnClickListener {

    private static final String TAG = "ConfirmableListPreference";
    /**
     * Index of the highlighted entry; -1 when nothing is checked.
     */
    private int mClickedDialogEntryIndex;
    private SharedPreferences mPreferences;
    private boolean standAloneMode = false;

    public ConfirmableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmableListPreference(Context context) {
        this(context, null);
    }

    private int getValueIndex() {
        // Concatenation turns a null value into the string "null", so with no value the index is
        // -1 unless an entry value is literally "null".
        return findIndexOfValue("" + getValue());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        mClickedDialogEntryIndex = getValueIndex();
        // Taps on entries only record the index here, so the dialog stays open until a button is
        // pressed.
        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex, choiceClickListener);
        builder.setPositiveButton(R.string.ok, this);
    }

    private final DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mClickedDialogEntryIndex = which;
        }
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            ItvLog.d(TAG, "User cancelled the dialog");
        } else {
            ItvLog.d(TAG, "User confirmed selection");

            // Nothing selected and no current value: keep the preference as it is
            if (mClickedDialogEntryIndex < 0) {
                return;
            }
            // The index comes from the entries list but is used on the entry values, so both
            // arrays must line up in order and length.
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            if (!callChangeListener(value)) {
                return;
            }
            setValue(value);

            if (standAloneMode) {
                // apply() writes the value to the supplied preferences asynchronously.
                mPreferences.edit().putString(getKey(), getValue()).apply();
            }
        }
    }

    public void showDialogCompat(SharedPreferences sharedPreferences) {
        mPreferences = sharedPreferences;
        standAloneMode = true;
        // With no stored value this sets null, so the dialog opens with no entry checked.
        setValue(sharedPreferences.getString(this.getKey(), null));
        mClickedDialogEntryIndex = getValueIndex();

        Context context = getContext();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        builder.setTitle(getDialogTitle());

        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex, choiceClickListener);

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
}
