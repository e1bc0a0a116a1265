/*
 * Static helpers shared by the app's screens: they open external URLs or other apps, build
 * state-dependent drawables and text colours, check connectivity, fill the about screen and choose
 * a default recording device. The only persisted value is the preferred DVR id, which is written
 * to and read from default shared preferences under one key. autoSelectDvrAndSortDvrs reads that
 * stored id and checks it against the recordings manager. It then falls back through the supplied
 * list and reorders the list so the chosen device comes first.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.RecordingsDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppUtils {
    public static final String ABOUT_PLAYER_NAME_AND_VERSION = "player";
    public static final String ABOUT_DRM_VERSION = "drmVersion";
    /**
     * Shared preferences key under which setLastSelectedDvr writes and
     * getLastSelectedDvrIdFromSharedPrefs reads the device id.
     */
    private static final String PREFERRED_DVR_ID = "preferredDvrId";
    public static void goToExternalUrl(Activity activity, String url, Context themedContext) {
        Uri uri = Uri.parse(url);
        Intent goToUrl = new Intent(Intent.ACTION_VIEW, uri);
        // If no installed app handles ACTION_VIEW for the URI, an error dialog is shown instead of
        // letting the exception escape. The dialog is built from themedContext, while its strings
        // come from the activity's resources.
        try {
            activity.startActivity(goToUrl);
        } catch (ActivityNotFoundException e) {
            final Resources res = activity.getResources();
            final AlertDialog dialog = new AlertDialog.Builder(themedContext).create();
            dialog.setTitle(res.getString(R.string.error));
            dialog.setMessage(res.getString(R.string.unhandled_url_intent));
            // The listener does nothing, because pressing an AlertDialog button dismisses the
            // dialog by itself.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    }

    public static StateListDrawable makeSelector(Context context, Drawable normal, Drawable highlight, Drawable focus) {
        Resources res = context.getResources();

        // Null arguments are replaced: transparent for the normal state, and the bundled pressed
        // and focused drawables for the other two.
        if (normal == null) {
            normal = new ColorDrawable(Color.TRANSPARENT);
        }

        if (highlight == null) {
            highlight = res.getDrawable(R.drawable.list_pressed_minerva);
        }

        if (focus == null) {
            focus = res.getDrawable(R.drawable.list_focused_minerva);
        }

        int[] stateFocused = {android.R.attr.state_focused};
        int[] statePressed = {android.R.attr.state_pressed};
        int[] stateDefault = {};

        StateListDrawable mSelector = new StateListDrawable();
        // StateListDrawable uses the first added state set that matches, so focus wins over
        // pressed. The empty default set matches every state, so it has to be added last or it
        // would hide the others.
        mSelector.addState(stateFocused, focus);
        mSelector.addState(statePressed, highlight);
        mSelector.addState(stateDefault, normal);
        return mSelector;
    }

    public static StateListDrawable makeSelector(Context context, int normal, int pressed) {
        Drawable normalDrawable = null;
        // -1 means no colour given and leads to the defaults of the four-argument overload.
        // Because -1 is also the int value of opaque white, that colour cannot be requested here.
        if (normal != -1) {
            normalDrawable = new ColorDrawable(normal);
        }
        Drawable pressedDrawable = null;
        if (pressed != -1) {
            pressedDrawable = new ColorDrawable(pressed);
        }
        return makeSelector(context, normalDrawable, pressedDrawable, null);
    }

    public static ColorStateList makeColorSelector(Context context, int normal, int pressed) {
        // Pressed is listed before enabled, so a pressed, enabled view takes the pressed colour.
        // With normal -1 the theme's primary text colour is used, or black if it cannot be
        // resolved; with pressed -1, pressed equals normal.
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{android.R.attr.state_enabled};
        if (normal == -1) {
            normal = getColorForAttribute(context, android.R.attr.textColorPrimary, Color.BLACK);
        }
        if (pressed == -1) {
            pressed = normal;
        }
        return new ColorStateList(states, new int[]{pressed, normal});
    }

    private static int getColorForAttribute(Context context, int attr, int backup) {
        int color = backup;
        TypedValue tval = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, tval, true);
        // A zero resource id means the attribute did not resolve to a resource, so the backup
        // colour is returned.
        if (tval.resourceId != 0) {
            color = context.getResources().getColor(tval.resourceId);
        }
        return color;
    }

    /**
     * Checks if the user has internet access
     */
    public static boolean isConnectedOrConnectingToInternet(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    @NonNull
    public static View getAboutFragmentView(LayoutInflater inflater, ViewGroup container, Pair<String, String> versionAndDRM,
                                            BrandingDataManager branding) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);

        TextView tv = (TextView) view.findViewById(R.id.fm_about_app_version_tv);
        TextView buildTv = (TextView) view.findViewById(R.id.fm_about_build_number_tv);
        TextView playerTv = (TextView) view.findViewById(R.id.fm_about_player_version_tv);
        TextView casDrmTv = (TextView) view.findViewById(R.id.fm_about_cas_drm_version_tv);
        TextView chromecastTv = (TextView) view.findViewById(R.id.fm_about_chromecast_version_tv);

        if (branding != null) {
            view.setBackgroundColor(branding.getBackground());
        }

        boolean hidePlayerVersion = false;
        boolean hideDrmVersion = false;

        // The version string is split at hyphens. Two or more parts fill the version and build
        // rows, one part hides the build row, and no parts hides both rows. The hard-coded value
        // has one hyphen, so the first branch runs.
        String versionName = "1.9.53-179305";
        String[] versionNameBuild = versionName.split("-");
        if (versionNameBuild.length >= 2) {
            tv.setText(versionNameBuild[0]);
            buildTv.setText(versionNameBuild[1]);
        } else if(versionNameBuild.length == 1) {
            tv.setText(versionNameBuild[0]);
            view.findViewById(R.id.fm_about_build_number_row).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.fm_about_app_version_row).setVisibility(View.GONE);
            view.findViewById(R.id.fm_about_build_number_row).setVisibility(View.GONE);
        }
        // A null pair hides both rows. Otherwise each row is hidden only when its own string is
        // null or empty, and the player version is shown with a fixed prefix.
        if (versionAndDRM != null) {
            if (!TextUtils.isEmpty(versionAndDRM.first)) {
                playerTv.setText("VO " + versionAndDRM.first);
            } else {
                hidePlayerVersion = true;
            }
            if (!TextUtils.isEmpty(versionAndDRM.second)) {
                casDrmTv.setText(versionAndDRM.second);
            } else {
                hideDrmVersion = true;
            }
        } else {
            hidePlayerVersion = true;
            hideDrmVersion = true;
        }
        if (hidePlayerVersion) {
            view.findViewById(R.id.fm_about_player_version_row).setVisibility(View.GONE);
        }

        if (hideDrmVersion) {
            view.findViewById(R.id.fm_about_cas_drm_version_row).setVisibility(View.GONE);
        }

        chromecastTv.setText("CCL 2.8.2");
        return view;
    }

    public static void setLastSelectedDvr(@NonNull  Context context, String recordingDeviceId){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following read already sees the new id.
        editor.putString(PREFERRED_DVR_ID, recordingDeviceId);
        editor.apply();
    }

    public static String getLastSelectedDvrIdFromSharedPrefs(@NonNull Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no id has been saved.
        return preferences.getString(PREFERRED_DVR_ID, "");
    }

    public static String autoSelectDvrAndSortDvrs(Context c, RecordingsDataManager recordingsDataManager, ArrayList<Dvr> dvrInfos){

        String preferredDvrId = getLastSelectedDvrIdFromSharedPrefs(c.getApplicationContext());
        Recorder preferredDvr = recordingsDataManager.getDVRById(preferredDvrId);
        boolean preferredDvrSelected = false;

        // The stored device is kept only if the recordings manager knows it and reports it
        // running.
        if (preferredDvr != null && preferredDvr.isRunning()) {
            preferredDvrSelected = true;
        }

        String nDvrId = null;

        if (!preferredDvrSelected) {
            // Otherwise the first running device that is not an nDVR wins and stops the scan.
            // Running nDVRs seen before it are only remembered, each one overwriting the last.
            // Example: [nDVR A running, nDVR B running, DVR C stopped] picks B; [nDVR A running,
            // DVR C running] picks C.
            for (Dvr dvr : dvrInfos) {
                if (!dvr.isNDVR() && dvr.isRunning()) {
                    preferredDvrId = dvr.getRSDeviceId();
                    preferredDvrSelected = true;
                    break;
                } else if (dvr.isRunning()) {
                    nDvrId = dvr.getRSDeviceId();
                }
            }
        }
        // If no device in the list is running, preferredDvrId keeps the stored value and is still
        // returned.
        if (!preferredDvrSelected && nDvrId != null) {
            preferredDvrId = nDvrId;
        }

        // move the selected dvr to the front of the list
        final String finalPreferredDvrId = preferredDvrId;
        // Collections.sort is stable, and the comparator only separates items whose id equals the
        // chosen one. Those items move to the front while the rest keep their order. getRSDeviceId
        // must not return null here.
        Collections.sort(dvrInfos, new Comparator<Dvr>() {
            @Override
            public int compare(Dvr lhs, Dvr rhs) {
                return lhs.getRSDeviceId().equals(finalPreferredDvrId) ? -1 : rhs.getRSDeviceId().equals
                        (finalPreferredDvrId) ? 1 : 0;
            }
        });
        return preferredDvrId;
    }

    public static void startApplication(Context c, String packageName) {
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity; the package's market URI is opened instead.
        if (intent == null) {
            // not installed, open its store page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // Create a new activity stack for the new application
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        c.startActivity(intent);
    }
}
