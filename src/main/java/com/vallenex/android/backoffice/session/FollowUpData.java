/*
 * Parses the followUp object of a session response into device, localization, account, branding
 * and feature fields, falling back to null, false, empty or default values for each section that
 * is absent. All parsing runs in the constructor in a fixed order. The servicePackages section is
 * handed to ServicePackage.instantiate before the EPG windows are read, because hasEpgFeature and
 * hasReverseEpgFeature query that static instance. A currency formatter is built from the
 * localization decimal style. The reverse EPG window is kept as both days and milliseconds, which
 * setReverseEpgDays keeps in step.
 */
package com.vallenex.android.backoffice.session;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.MissingResourceException;

import org.json.JSONObject;

class FollowUpData {

    private static final String TAG = FollowUpData.class.getSimpleName();

    /**
     * Forward EPG window that stays in place unless the EPG feature is present and futureEpg gives
     * a positive number.
     */
    public static final int FORWARD_EPG_DEFAULT_DAYS = 14;

    final String customerId;
    final String deviceId;
    final String ipAddress;
    final String uuid;
    final String macAddress;
    final String clientCasId;

    final String currency;
    final String decimalStyle;
    final boolean currencyPrefixed;
    final DecimalFormat currencyFormatter;

    final boolean hasVod;
    final String accountId;
    final String pin;
    final boolean requiresPin;
    final boolean sharedVod;
    final String regionId;
    final JSONObject parentalData;
    final boolean parentalControlDefault;
    final String brandingUri;
    final String brandingVersion;
    final JSONObject remoteScheduler;
    final boolean hasRS;
    final JSONObject analyticsSystem;
    final boolean hasMSCS;
    final JSONObject servicePackages;
    final JSONObject recoData;
    final JSONObject trackingData;

    JSONObject promoContent;
    String promoUri;

    final String serverVersion;
    String[] preferredAudio;
    String[] preferredSubtitles;

    /**
     * Integer.MAX_VALUE marks that no usable warning percentage was given: the key is absent, or
     * its value is zero, negative or not a number.
     */
    int quotaWarningPercent = Integer.MAX_VALUE;
    /**
     * Stays empty unless userData carries a currentSessionDevice object.
     */
    String vuid = "";

    int forwardEpgDays = FORWARD_EPG_DEFAULT_DAYS;
    int reverseEpgDays;
    /**
     * Reverse window in milliseconds, derived from reverseEpgDays wherever the day count is set.
     */
    long reverseEpgMillis;

    UserAccountObject currentAccount;
    JSONObject mscsData;
    String parentalUnlock;

    /**
     * Expects object to hold a followUp object, since every section is read through it.
     * initialFeatures reaches ServicePackage.instantiate only when a servicePackages object is
     * present.
     */
    protected FollowUpData(final JSONObject object, ServicePackage.Feature... initialFeatures) {
        if (object.optJSONObject("followUp").has("device")) {
            final JSONObject device = object.optJSONObject("followUp").optJSONObject("device");
            customerId = device.optString("customerId");
            deviceId = device.optString("deviceId");
            ipAddress = device.optString("IPAddress");
            uuid = device.optString("uuid");
            macAddress = device.optString("MACAddress");
            clientCasId = device.optString("clientCasId");
        } else {
            customerId = null;
            deviceId = null;
            ipAddress = null;
            uuid = null;
            macAddress = null;
            clientCasId = null;
        }
        // These defaults, two fraction digits with a dot, hold when localization is absent, when
        // its decimal style is rejected, or when the style holds no separator.
        int fractionDigits = 2;
        char separator = '.';
        if (object.optJSONObject("followUp").has("localization")) {
            final JSONObject localization = object.optJSONObject("followUp").optJSONObject("localization");
            currency = localization.optString("currencyCharCode");
            decimalStyle = localization.optString("decimalStyle");
            currencyPrefixed = localization.optBoolean("currencyPrefixed");
            // Worked example: "999,999.99" strips to ",.", so the separator is the last one, '.',
            // found at index 7 of 10 characters, giving 10 - 7 - 1 = 2 fraction digits.
            // "999.999,9" gives ',' and 1 digit.
            if (validateDecimalStyle(decimalStyle)) {
                final String shortenDecimalStyle = decimalStyle.replaceAll("9", "");
                // An all-9 style such as "999999" passes validation but strips to nothing, so the
                // defaults are kept.
                if (shortenDecimalStyle.length() > 0) {
                    separator = shortenDecimalStyle.charAt(shortenDecimalStyle.length() - 1);
                    fractionDigits = decimalStyle.length() - decimalStyle.lastIndexOf(separator) - 1;
                }
            }
        } else {
            currency = "";
            decimalStyle = "";
            currencyPrefixed = false;
        }
        // A value above 100 is clamped to 100. Zero, negative or non-numeric values (optInt falls
        // back to 0) go back to Integer.MAX_VALUE.
        if (object.optJSONObject("followUp").has("nDVRQuotaWarningPercentage")) {
            quotaWarningPercent = object.optJSONObject("followUp").optInt("nDVRQuotaWarningPercentage", 0);
            if (quotaWarningPercent > 100) {
                quotaWarningPercent = 100;
            } else if (quotaWarningPercent <= 0) {
                quotaWarningPercent = Integer.MAX_VALUE;
            }
        }

        // Builds "#####0" plus the fraction part, e.g. "#####0.00" for 2 digits. A style ending in
        // its separator gives 0 digits and no fraction part at all.
        final StringBuilder sb = new StringBuilder();
        sb.append("#####0");
        if (fractionDigits > 0) {
            sb.append(".");
            for (int i = 0; i < fractionDigits; i++) {
                sb.append("0");
            }
        }
        currencyFormatter = new DecimalFormat(sb.toString());
        // Symbols start from the default locale and only the decimal separator is replaced. With
        // grouping off, 1234.5 formats as "1234.50" for two digits and a dot.
        final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

        decimalFormatSymbols.setDecimalSeparator(separator);
        currencyFormatter.setDecimalFormatSymbols(decimalFormatSymbols);
        currencyFormatter.setGroupingUsed(false);

        if (object.optJSONObject("followUp").has("userData")) {
            final JSONObject userData = object.optJSONObject("followUp").optJSONObject("userData");
            accountId = userData.optString("accountId");
            hasVod = userData.optBoolean("hasVOD");
            parentalData = userData.optJSONObject("parentalData");

            // When userData exists but lacks these flags, they default toward restriction:
            // parental control on and PIN required.
            parentalControlDefault = userData.optBoolean("parentalControlDefault", true);

            regionId = userData.optString("localizationId", "default");

            pin = userData.optString("pin", null);
            requiresPin = userData.optBoolean("requiresPin", true);

            // recordPrivate defaults to true, so recordings count as shared only when the response
            // sets it to false.
            sharedVod = !userData.optBoolean("recordPrivate", true);

            final JSONObject deviceData = userData.optJSONObject("currentSessionDevice");
            if (deviceData != null) {
                vuid = deviceData.optString("vuId");
            }

            String audioLanguage1 = userData.optString("primaryAudioLanguage", null);
            String audioLanguage2 = userData.optString("secondaryAudioLanguage", null);
            String subtitleLanguage1 = userData.optString("primarySubtitleLanguage", null);
            String subtitleLanguage2 = userData.optString("secondarySubtitleLanguage", null);

            // getISO3Language turns a code such as "en" into "eng" and throws
            // MissingResourceException when no three-letter form exists. The catch then leaves the
            // array being built at null, along with the subtitle array if it was not yet reached.
            try {
                // Order is kept as primary then secondary. With one code given, a one-element
                // array is built; with none, the field is null.
                if (audioLanguage1 != null && audioLanguage2 != null) {
                    audioLanguage1 = new Locale(audioLanguage1).getISO3Language();
                    audioLanguage2 = new Locale(audioLanguage2).getISO3Language();
                    preferredAudio = new String[]{audioLanguage1, audioLanguage2};
                } else if (audioLanguage1 != null) {
                    audioLanguage1 = new Locale(audioLanguage1).getISO3Language();
                    preferredAudio = new String[]{audioLanguage1};
                } else if (audioLanguage2 != null) {
                    audioLanguage2 = new Locale(audioLanguage2).getISO3Language();
                    preferredAudio = new String[]{audioLanguage2};
                } else {
                    preferredAudio = null;
                }

                if (subtitleLanguage1 != null && subtitleLanguage2 != null) {
                    subtitleLanguage1 = new Locale(subtitleLanguage1).getISO3Language();
                    subtitleLanguage2 = new Locale(subtitleLanguage2).getISO3Language();
                    preferredSubtitles = new String[]{subtitleLanguage1, subtitleLanguage2};
                } else if (subtitleLanguage1 != null) {
                    subtitleLanguage1 = new Locale(subtitleLanguage1).getISO3Language();
                    preferredSubtitles = new String[]{subtitleLanguage1};
                } else if (subtitleLanguage2 != null) {
                    subtitleLanguage2 = new Locale(subtitleLanguage2).getISO3Language();
                    preferredSubtitles = new String[]{subtitleLanguage2};
                } else {
                    preferredSubtitles = null;
                }
            } catch (final MissingResourceException e) {
                // unresolvable language codes are ignored
            }
        } else {
            // Without userData, the PIN and parental flags are false, unlike the true defaults
            // used when userData exists but omits them.
            accountId = null;
            hasVod = false;
            parentalData = null;
            parentalControlDefault = false;
            regionId = null;
            pin = null;
            requiresPin = false;
            sharedVod = false;
            preferredAudio = null;
            preferredSubtitles = null;
        }

        if (object.optJSONObject("followUp").has("theme")) {
            final JSONObject theme = object.optJSONObject("followUp").optJSONObject("theme");
            brandingUri = theme.optString("themeURI", null);
            brandingVersion = theme.optString("themeVersion", null);
        } else {
            brandingUri = null;
            brandingVersion = null;
        }

        // The promo fields are not final: when the section is absent they keep their null field
        // defaults.
        if (object.optJSONObject("followUp").has("promo")) {
            promoContent = object.optJSONObject("followUp").optJSONObject("promo");
            promoUri = promoContent != null ? promoContent.optString("promoURI", null) : null;
        }

        if (object.optJSONObject("followUp").has("mobileRs")) {
            remoteScheduler = object.optJSONObject("followUp").optJSONObject("mobileRs");
            // Remote scheduling counts as available only when mobileRs has a non-empty endPoint.
            hasRS = remoteScheduler != null && !remoteScheduler.optString("endPoint", "").equals("");
        } else {
            remoteScheduler = null;
            hasRS = false;
        }

        if (object.optJSONObject("followUp").has("analytics")) {
            analyticsSystem = object.optJSONObject("followUp").optJSONObject("analytics");
        } else {
            analyticsSystem = null;
        }

        if (object.optJSONObject("followUp").has("multiscreenData")) {
            hasMSCS = object.optJSONObject("followUp").optJSONObject("multiscreenData").optBoolean("multiscreenFlag");
        } else {
            hasMSCS = false;
        }

        // This must run before the EPG checks below, because instantiate replaces the static
        // ServicePackage instance that hasEpgFeature and hasReverseEpgFeature read. Without
        // servicePackages, those checks see whatever instance already exists, or none.
        if (object.optJSONObject("followUp").has("servicePackages")) {
            servicePackages = object.optJSONObject("followUp").optJSONObject("servicePackages");
            if (hasServicePackages()) {
                ServicePackage.instantiate(servicePackages, initialFeatures);
            }
        } else {
            servicePackages = null;
        }

        if (object.optJSONObject("followUp").has("deviceRecordData")) {
            trackingData = object.optJSONObject("followUp").optJSONObject("deviceRecordData");
        } else {
            trackingData = null;
        }

        if (object.optJSONObject("followUp").has("recommendations")) {
            recoData = object.optJSONObject("followUp").optJSONObject("recommendations");
        } else {
            recoData = null;
        }

        // futureEpg is read only when the EPG feature is present. A missing, zero or negative
        // value leaves 14 days.
        if (hasEpgFeature()) {
            if (object.optJSONObject("followUp").has("futureEpg")) {
                forwardEpgDays = object.optJSONObject("followUp").optInt("futureEpg", FORWARD_EPG_DEFAULT_DAYS);
                if (forwardEpgDays <= 0) {
                    forwardEpgDays = FORWARD_EPG_DEFAULT_DAYS;
                }
            }
        }

        // Days are widened to long before multiplying, so 30 days gives 2,592,000,000 ms, above
        // Integer.MAX_VALUE, without int overflow. With the feature but no reverseEpg key, both
        // fields stay 0.
        if (hasReverseEpgFeature()) {
            if (object.optJSONObject("followUp").has("reverseEpg")) {
                reverseEpgDays = object.optJSONObject("followUp").optInt("reverseEpg");
                reverseEpgMillis = reverseEpgDays * 24L * 60L * 60L * 1000L;
            }
        } else {
            reverseEpgDays = 0;
            reverseEpgMillis = 0;
        }

        // The key is lowercase "serverversion", and optString yields an empty string when it is
        // absent.
        serverVersion = object.optJSONObject("followUp").optString("serverversion");

        // the raw response holds the user's PIN, so it is not logged
        ItvLog.d(TAG, "Follow up data parsed, server version " + serverVersion);
    }

    /**
     * Accepts only styles longer than five characters made solely of 9s, dots and commas, e.g.
     * "999,999.99". "99.99" is rejected for its length and "999 999.99" for its space.
     */
    private boolean validateDecimalStyle(final String decimalStyle) {
        return decimalStyle.length() > 5 && decimalStyle.replaceAll("9", "").replace(".", "").replaceAll(",", "").length() == 0;
    }

    /**
     * Keeps the millisecond value in step with the day count; 7 days gives 604,800,000 ms.
     */
    final void setReverseEpgDays(int days) {
        reverseEpgDays = days;
        reverseEpgMillis = reverseEpgDays * 24L * 60L * 60L * 1000L;
    }

    final boolean hasServicePackages() {
        return servicePackages != null;
    }

    /**
     * Returns false when no instance or feature set exists. isInstantiated is checked first, so
     * the catch only satisfies getInstance's checked exception.
     */
    final boolean hasEpgFeature() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.EPG);
        } catch (final InstantiationException e) {
            return false;
        }
    }

    /**
     * Same lookup as hasEpgFeature, applied to REVERSE_EPG.
     */
    final boolean hasReverseEpgFeature() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.REVERSE_EPG);
        } catch (final InstantiationException e) {
            return false;
        }
    }
}
