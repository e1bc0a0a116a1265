/*
 * Runs a platform PreferenceActivity with an AppCompat action bar by routing its lifecycle,
 * content and menu calls through an AppCompatDelegate, created on first use. The delegate must
 * install its view factory and run onCreate before super.onCreate, so that views built by the base
 * class already go through it. Only GeneralPreferenceFragment passes isValidFragment. Its decoder
 * preference writes each change straight to the shared ItvSession and keeps its summary on the
 * chosen entry's label.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.itvfusion.R;

/**
 * The settings screen: the player's video decoder choice. It is opened without headers, showing
 * {@link GeneralPreferenceFragment}, and has an AppCompat action bar with an up button that
 * returns to the main screen.
 */
public class SettingsActivity extends PreferenceActivity implements InAppNavigation {

    /**
     * Every forwarding override reaches this through getDelegate, never through the field
     * directly, so it cannot be used before it exists.
     */
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Null when the theme gives no action bar; then neither the up button nor the title is
        // set.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only this exact class name is accepted; any other fragment, including a subclass, is
        // refused.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The 0 gives the screen underneath no enter animation, while this one leaves with
        // fragment_exit_to_right. This has to follow super.finish to replace the default
        // transition.
        super.finish();
        // Leaves the way SharedMain.showSettings came in.
        overridePendingTransition(0, R.anim.fragment_exit_to_right);
    }

    /**
     * All setContentView and addContentView overloads go to the delegate, which places the content
     * below its action bar.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Copies every activity title change to the delegate, so its action bar shows the same
        // text.
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Handled by the delegate alone, so the menu is rebuilt for its action bar.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // A null callback means the delegate reports no action mode events back to this
            // activity.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    /**
     * The general settings (R.xml.preferences). A new decoder choice is applied to the session at
     * once, so the next playback uses it.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before findPreference, which finds nothing until the XML has been added.
            addPreferencesFromResource(R.xml.preferences);

            Preference decoder = findPreference(ItvSession.KEY_DECODER_TYPE);
            // A resource without the decoder key gets neither a summary nor a listener. Otherwise
            // the key is assumed to be a ListPreference.
            if (decoder != null) {
                // Sets the summary from the stored value, so it is right from the start and not
                // only after a change.
                showChoice(decoder, ((ListPreference) decoder).getValue());
                decoder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ItvSession session = ItvSession.getInstance();
                        // Without a session, the choice is only stored and shown.
                        if (session != null) {
                            // The preference stores the value itself.
                            session.setSoftwareDecoderEnabled(ItvSession.DECODER_TYPE_SOFTWARE.equals(newValue), false);
                        }
                        showChoice(preference, (String) newValue);
                        // True lets the preference save newValue.
                        return true;
                    }
                });
            }
        }

        private static void showChoice(Preference preference, String value) {
            ListPreference list = (ListPreference) preference;
            // findIndexOfValue gives -1 for a value not among the entry values, null included, and
            // the summary is then cleared.
            int index = list.findIndexOfValue(value);
            list.setSummary(index >= 0 ? list.getEntries()[index] : null);
        }
    }
}
