package com.vallenex.android.itvfusion.devices.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application of the phone and tablet build. It creates the session for the device type of
 * the screen (R.bool.tablet), keeps the remote control key mapping, and hands connectivity changes
 * to the resumed activity when that is a {@link ConnectionListener}.
 */
public class App extends ItvFusionApp {

    private static final String TAG = App.class.getSimpleName();

    /**
     * Audio track names and priorities by language code ("en", not "en-US"). The audio track
     * selector sorts the tracks of a mapped language first; unmapped ones keep the player's name.
     */
    public static Map<String, HlsPlayer.Track> languageStreamsMap = new HashMap<>();

    /** Maps the remote control keys to the keys sent to a set-top box. */
    public RCMapper remoteContorlKeysMapper;

    private WeakReference<Activity> mResumedActivity = new WeakReference<>(null);
    private Boolean mConnected;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = AppUtils.isConnectedOrConnectingToInternet(context);
            // The sticky broadcast delivered on registration only records the initial state.
            if (isInitialStickyBroadcast() || (mConnected != null && mConnected == connected)) {
                mConnected = connected;
                return;
            }
            mConnected = connected;
            ItvLog.d(TAG, "connectivity changed, connected: " + connected);
            Activity activity = mResumedActivity.get();
            if (activity instanceof ConnectionListener) {
                ((ConnectionListener) activity).onConnectionChanged(connected);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The login preference file is named after LayoutUtils.isTablet(), and it is read before
        // the login screen initializes LayoutUtils (AccountChooserLogin, or a process restarted
        // straight into MainActivity).
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
        remoteContorlKeysMapper = new RCMapper(this);

        // The device's own language is preferred among the audio tracks.
        String language = Locale.getDefault().getLanguage();
        if (!language.isEmpty()) {
            languageStreamsMap.put(language, new HlsPlayer.Track(language, -1, (byte) 1));
        }

        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The session asks, on top of the features of the customer's package, for the client-side
     * ones the screens rely on: branding (logos, colours, backgrounds), the promo banner and the
     * MX recommendations landing page. These grant no content: what the package offers is decided
     * by the server.
     */
    @Override
    protected ItvSession createSession() {
        boolean tablet = getResources().getBoolean(R.bool.tablet);
        ServicePackage.FeatureList features = new ServicePackage.FeatureList();
        features.add(ServicePackage.Feature.BRANDING);
        features.add(ServicePackage.Feature.PROMO);
        features.add(ServicePackage.Feature.MXRECOMMENDATIONS);
        return new ItvSession(this, tablet ? DeviceFollowData.DeviceType.TABLET : DeviceFollowData.DeviceType.PHONE,
                features, false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        mResumedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        if (mResumedActivity.get() == activity) {
            mResumedActivity.clear();
        }
    }
}
