/*
 * Keeps the device's session data from the Edge follow-up response and answers feature questions
 * by combining that data with the features assigned in the ServicePackage singleton. The
 * constructor builds an ItvEdgeManager and passes this manager to it, and login goes through that
 * edge manager. onFollowCompleted stores a FollowUpData that most getters read directly, so those
 * getters throw NullPointerException until it has run; isInitialized tells whether it has.
 * setFeatures and setReverseEpgDays only take effect if called before onFollowCompleted. The cast
 * preference is read lazily from the default SharedPreferences and cached for the life of the
 * instance.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Registered as a Singleton; hashClass returns the runtime class, so a subclass is keyed under its
 * own class.
 */
public class SessionDataManager implements Singleton {

    private static final String TAG = SessionDataManager.class.getSimpleName();

    /**
     * Key read by isCastEnabled from the default shared preferences; when the key is absent, cast
     * counts as enabled.
     */
    public static final String CAST_ENABLED = "castEnabled";
    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;

    private final Context context;
    private final ItvSession session;
    private final SharedPreferences appSharedPrefs;
    private final ItvEdgeManager mEdgeManager;

    /**
     * Built lazily by getInfoProvider and dropped by ensureLocale whenever the default locale
     * object changes.
     */
    private DetailedInfoProvider mInfoProvider;
    /**
     * Created once by getVuid and returned on every later call, whatever device id those calls
     * pass.
     */
    private Promise<String> mVuidPromise;

    private FollowUpData followUp;

    /**
     * Handed to FollowUpData at the next onFollowCompleted; stays null until setFeatures is
     * called.
     */
    private ServicePackage.Feature[] hardcodedFeatures = null;
    /**
     * Filled by onDataManagerInstantiated and replaced with an empty list on each
     * onFollowCompleted. It is null before the first follow, so registering or looking up a root
     * before then throws NullPointerException.
     */
    private List<ItvRootObject> rootList;

    /**
     * -1 means no override; onFollowCompleted applies only values of 0 or more.
     */
    private int reverseEpgDays = -1;
    /**
     * Set only when the follow data has tracking data, so a later follow without tracking data
     * leaves the earlier value in place.
     */
    private boolean hasStreamManagement = false;
    /**
     * Boxed so that null can mean not yet read; after the first read, later preference changes are
     * not seen by this instance.
     */
    private Boolean castEnabled = null;
    /**
     * Compared by reference against Locale.getDefault() in ensureLocale.
     */
    private Locale currentLocale = null;

    public enum UsernameType {
        ACCOUNT_ID("accountid"),
        CUSTOMER_ID("customerid"),
        CVA("cva"),
        RS_ID("rsid"),
        UNDEFINED("undefined"),
        ETI_TVID("etitvid"),
        SSO("sso");

        public final String value;

        UsernameType(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case, so "RSID" gives RS_ID. An unknown value or null matches nothing
         * and throws IllegalArgumentException.
         */
        public static UsernameType getByValue(String value) {
            for (UsernameType type: values()) {
                if (type.value.equalsIgnoreCase(value))
                    return type;
            }
            throw new IllegalArgumentException(value + " is not a valid login type");
        }

        /**
         * Converts in order and stops at the first invalid name with that exception. An empty call
         * returns an empty array, and a null array throws NullPointerException at names.length.
         */
        public static UsernameType[] getByValues(String... names) {
            int nCount = names.length;
            UsernameType[] types = new UsernameType[nCount];
            for (int index = 0; index < nCount; ++index) {
                types[index] = getByValue(names[index]);
            }
            return types;
        }
    }

    /**
     * Address, port and https flag go only to the edge manager. The preferences come from the
     * application context, so they do not depend on the Context that is passed in.
     */
    public SessionDataManager(Context context, String address, String port, boolean https, ItvSession session) {
        this.context = context;
        this.session = session;
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        mEdgeManager = new ItvEdgeManager(context, address, port, https, session.getBus().http, this, session.getBranding());
    }


    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    public ItvEdgeManager getEdgeManager() {
        return mEdgeManager;
    }

    /**
     * Only delegates; IOException and EdgeCommException from the edge manager reach the caller
     * unchanged.
     */
    public void login(String username, String password, UsernameType usernameType, DeviceFollowData followData,
                      boolean isAnonymous) throws IOException, EdgeCommException {
        mEdgeManager.doLogin(username, password, usernameType, followData, isAnonymous);
    }

    /**
     * Uses the features from setFeatures and any reverse-EPG override set earlier. Resetting
     * rootList drops every root registered before this follow. With tracking data {"maxStreams":
     * 2}, stream management turns on; a missing or zero value turns it off.
     */
    public void onFollowCompleted(JSONObject followObj) {

        followUp = new FollowUpData(followObj, hardcodedFeatures);
        if (reverseEpgDays >= 0) {
            followUp.setReverseEpgDays(reverseEpgDays);
        }
        rootList = new ArrayList<>();
        if (hasDeviceTracking()) {
            hasStreamManagement = followUp.trackingData.optInt("maxStreams", 0) > 0;
        }
    }

    /**
     * Duplicates are skipped through List.contains, which compares with equals.
     */
    public void onDataManagerInstantiated(ItvRootObject root) {
        if (!rootList.contains(root)) {
            rootList.add(root);
        }
    }

    /**
     * Returns the first root of the type in registration order, or null if there is none.
     */
    public ItvRootObject getRootObject(ItvObjectType type) {
        for (ItvRootObject root : rootList)
        {
            if (root.getType() == type)
            {
                return root;
            }
        }
        return null;
    }

    /**
     * @return true if a successful Follow call was made and the data was stored by the manager
     */
    public boolean isInitialized() {
        return followUp != null;
    }

    /**
     * @return true if remote scheduler is included in the service package assigned to this device
     */
    public boolean hasRS() {

        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(ServicePackage.Feature.REMOTE_SCHEDULER) && followUp.hasRS;
            } catch (InstantiationException e) {
                return followUp.hasRS;
            }
        } else {
            return followUp.hasRS;
        }
    }

    public boolean hasAnalytics() {
        return followUp.analyticsSystem != null;
    }

    public boolean hasPromo() {
        return followUp.promoContent != null;
    }

    public boolean hasMSCS() {
        return followUp.hasMSCS;
    }

    /**
     * Defaults to true when there is no package or getInstance throws. With both MSE and CAST
     * assigned, it returns the opposite of the cast preference, so this check and
     * hasCastIntegration never both return true for the same preference value: an enabled
     * preference gives multi-screen false and cast integration true.
     */
    public boolean hasMultiScreen() {
        if (ServicePackage.isInstantiated()) {
            try {
                if (ServicePackage.getInstance().has(ServicePackage.Feature.MSE)) {
                    if (ServicePackage.getInstance().has(ServicePackage.Feature.CAST)) {
                        return !isCastEnabled();
                    }
                    return true;
                }
            } catch (InstantiationException e) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the vuid from the follow data when it is non-empty. Otherwise it schedules a lookup
     * through the network bus, and castDeviceId is used only in that first lookup. The
     * forgetResult call runs on every call, not only when the promise is created.
     */
    public Promise<String> getVuid(final String castDeviceId) {
        if (mVuidPromise == null) {
            if (!TextUtils.isEmpty(followUp.vuid)) {
                mVuidPromise = Promise.forValue(followUp.vuid);
            } else {
                mVuidPromise = session.getBus().network.makePromise(new Callable<Promise<String>>() {
                    @Override
                    public Promise<String> call() throws Exception {
                        return Promise.forValue(getEdgeManager().getDeviceVuId(castDeviceId));
                    }
                });
            }
        }
        mVuidPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        return mVuidPromise;
    }

    @Nullable
    public String[] getPreferredAudio() {
        return followUp.preferredAudio;
    }

    @Nullable
    public String[] getPreferredSubtitles() {
        return followUp.preferredSubtitles;
    }

    /**
     * Reads followUp without a null check, so calling this before the first follow throws
     * NullPointerException.
     */
    public boolean hasDeviceTracking() {
        return followUp.trackingData != null;
    }

    public String getVuid() {
        return followUp.vuid;
    }

    public boolean hasStreamManagement() {
        return hasStreamManagement;
    }

    public int getQuotaWarningPercent() {
        return followUp.quotaWarningPercent;
    }

    /**
     * Needs both recommendation data and the RECOMMENDATIONS feature. With no package it returns
     * false, unlike hasLiveTv.
     */
    public boolean hasRecommendations() {
        try {

            return followUp.recoData != null &&
                    ServicePackage.isInstantiated() &&
                    ServicePackage.getInstance().has(
                            ServicePackage.Feature.RECOMMENDATIONS);

        } catch (InstantiationException e) {
            return false;
        }
    }

    /**
     * Returns true when no ServicePackage exists and false when getInstance throws.
     */
    public boolean hasLiveTv() {

        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(ServicePackage.Feature.EPG);
            } catch (InstantiationException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * With a package, both the VOD feature and the follow flag are required; without one, the
     * follow flag alone decides.
     */
    public boolean hasVod() {

        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(ServicePackage.Feature.VOD) && followUp.hasVod;
            } catch (InstantiationException e) {
                return false;
            }
        } else {
            return followUp.hasVod;
        }
    }

    public boolean isDefaultParentalControl() {
        return followUp.parentalControlDefault;
    }

    /**
     * The only feature check here that logs the InstantiationException before returning false.
     */
    public boolean hasPlayback() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(
                    ServicePackage.Feature.PLAYBACK);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * Evaluation stops at the first true result. When no package exists, hasLiveTv returns true,
     * so this returns true once hasVod is false.
     */
    public boolean hasAnyFeature() {
        return hasVod() || hasLiveTv() || hasRS();
    }

    public String getMasterPin() {
        return followUp.pin;
    }

    public String getMacAddress() {
        return followUp.macAddress;
    }

    /**
     * Unlike the other checks, it does not test isInstantiated first; it returns false only
     * through a caught InstantiationException. A reverseEpgDays value of 0 counts as no reverse
     * EPG, even when the feature is assigned.
     */
    public final boolean hasReverseEpg() {
        //check if reverse epg feature access is allowed
        try {
            return ServicePackage.getInstance().has(
                    ServicePackage.Feature.REVERSE_EPG) && followUp.reverseEpgDays > 0;
        } catch (InstantiationException e) {
            return false;
        }
    }

    public boolean hasRestartTv() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.RESTART_TV);
        } catch (InstantiationException e) {
            return false;
        }
    }

    public boolean hasCatchupTV() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.CATCHUP_TV);
        } catch (InstantiationException e) {
            return false;
        }
    }

    /**
     * True only when a package exists and has both CAST and MSE.
     */
    public boolean hasBothCastAndMse() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.CAST)
                    && ServicePackage.getInstance().has(ServicePackage.Feature.MSE);
        } catch (InstantiationException e) {
            return false;
        }
    }

    /**
     * With CAST assigned, the cast preference decides only when MSE is also assigned; with CAST
     * alone it is always true.
     */
    public boolean hasCastIntegration() {
        try {
            if (ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.CAST))
            {
                if (ServicePackage.getInstance().has(ServicePackage.Feature.MSE))
                {
                    return isCastEnabled();
                }
                return true;
            }
        } catch (InstantiationException e) {
            return false;
        }
        return false;
    }

    /**
     * Defaults to true when the preference has never been written.
     */
    private boolean isCastEnabled() {
        if (castEnabled == null) {
            castEnabled = appSharedPrefs.getBoolean(CAST_ENABLED, true);
        }
        return castEnabled;
    }

    /**
     * Changes the shared ServicePackage, so every later CAST check sees the feature as removed;
     * the cached cast preference stays unchanged.
     */
    public boolean removeCastFeature() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().remove(ServicePackage.Feature.CAST);
        } catch (InstantiationException e) {
            return false;
        }
    }

    public long getReverseEpgMillis() {
        return followUp.reverseEpgMillis;
    }

    /**
     * Depending on the service package assigned to the box -
     * ReverseEpg integration can be disabled therefore this method is the
     * best approach to determine how many reverse days are available.
     *
     * @return reverse days provided by the Edge followUp call, or 0 if reverse EPG is not available.
     */
    public int getReverseEpgDays() {
        // For example, with REVERSE_EPG assigned and 7 days in the follow data, this returns 7;
        // without the feature, or with 0 days, it returns 0.
        return hasReverseEpg() ? followUp.reverseEpgDays : 0;
    }

    public int getForwardEpgDays() {
        return followUp.forwardEpgDays;
    }

    public String getCurrency() {
        return followUp.currency;
    }

    public String getDeviceId() {
        return followUp.deviceId;
    }

    public String getCustomerId() {
        return followUp.customerId;
    }

    public String getAccountId() {
        // The only getter here that returns null instead of throwing when no follow data is
        // stored.
        return followUp != null ? followUp.accountId : null;
    }

    public void setCurrentAccount(UserAccountObject currentAccount) {
        followUp.currentAccount = currentAccount;
    }

    @Nullable
    public UserAccountObject getCurrentAccount() {
        return followUp.currentAccount;
    }

    public void setParentalUnlockString(String parentalUnlockString) {
        followUp.parentalUnlock = parentalUnlockString;
    }

    public String getParentalUnlockString() {
        return followUp.parentalUnlock;
    }

    public String getBrandingUri() {
        return followUp.brandingUri;
    }

    public String getResgionId() {
        return followUp.regionId;
    }

    public String getBrandingVersion() {
        return followUp.brandingVersion;
    }

    public void setMscsData(JSONObject mscsData) {
        followUp.mscsData = mscsData;
    }

    public JSONObject getMscsData() {
        return followUp.mscsData;
    }

    public JSONObject getParentalData() {
        return followUp.parentalData;
    }

    public String getServerVersion() {
        return followUp.serverVersion;
    }

    public String getPromoUri() {
        return followUp.promoUri;
    }

    public boolean isPinRequired() {
        return followUp.requiresPin;
    }

    public JSONObject getRemoteSchedulerData() {
        return followUp.remoteScheduler;
    }

    public JSONObject getRecommendationsData() {
        return followUp.recoData;
    }

    public JSONObject getTrackingData() {
        return followUp.trackingData;
    }

    public JSONObject getAnalyticsData() {
        return followUp.analyticsSystem;
    }

    public String getClientCasId() {
        return followUp.clientCasId;
    }

    public DecimalFormat getCurrencyFormatter() {
        return followUp.currencyFormatter;
    }

    public boolean isCurrencyPrefixed() {
        return followUp.currencyPrefixed;
    }

    public boolean isVodPurchaseShared() {
        return followUp.sharedVod;
    }

    public boolean hasSoftRemote() {
        try {
            if (ServicePackage.isInstantiated()) {
                return ServicePackage.getInstance().has(ServicePackage.Feature.SOFT_REMOTE);
            }
        } catch(InstantiationException e) {
            return false;
        }
        return false;
    }

    /**
     * Adds the feature when add is true and removes it otherwise, returning the package's result.
     * It returns false when no package exists or getInstance throws.
     */
    public boolean requestFeature(ServicePackage.Feature feature, boolean add) {
        try {
            if (ServicePackage.isInstantiated()) {
                if (add) {
                    return ServicePackage.getInstance().add(feature);
                } else {
                    return ServicePackage.getInstance().remove(feature);
                }
            }
        } catch(InstantiationException e) {
            return false;
        }
        return false;
    }

    /**
     * Stored only; the features reach FollowUpData at the next onFollowCompleted.
     */
    public void setFeatures(ServicePackage.Feature... features) {
        this.hardcodedFeatures = features;
    }

    /**
     * Also stored only until the next onFollowCompleted; a negative value turns the override off.
     */
    public void setReverseEpgDays(int reverseEpgDays) {
        this.reverseEpgDays = reverseEpgDays;
    }

    /**
     * Returns null after logging a warning when getInstance throws.
     */
    public ServicePackage.FeatureList getAllFeatures() {
        ServicePackage.FeatureList allFeatures = null;
        try {
            allFeatures = ServicePackage.getInstance().getAssignedFeatures();
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        return allFeatures;
    }

    @Override
    public void cleanup() {
        // Don't do anything
    }

    /**
     * Checks the locale first, so a changed default locale gives a newly built provider instead of
     * the cached one.
     */
    public DetailedInfoProvider getInfoProvider() {
        ensureLocale();
        if (mInfoProvider == null) {
            mInfoProvider = new DetailedInfoProvider(context, this);
        }
        return mInfoProvider;
    }

    private void ensureLocale() {
        // Compares references, so on the first call (null) or with a new Locale object whose value
        // is equal, the provider is still dropped and rebuilt.
        if (currentLocale != Locale.getDefault()) {
            currentLocale = Locale.getDefault();
            mInfoProvider = null;
        }
    }
}
