/*
 * Downloads or copies a branding theme zip, unpacks it into the cache directory, and turns its
 * branding.json into bitmaps, a main-screen title, colors and per-category VOD styling, all held
 * in fields that the getters return. The public applyBranding(String, String) chooses where the
 * zip comes from: the zip already on disk when the stored key matches the given key or when the
 * server's MD5 matches the local file, otherwise a fresh download. It then unzips the file and
 * calls the private applyBranding(Context, File), which reads images through getBitmap, colors
 * through initializeColors and decode, and category styling through initializeCategories. Across
 * fields and VodCategoryBranding, -1 means "unset", and fallback fills such values from a default
 * entry. resetBranding puts every field back to that unset state and rebuilds the category list.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vallenex.android.Bus;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.R;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the branding state for the app. The network and file work in applyBranding runs on
 * whichever thread calls it, because nothing in this class hands it to the executor.
 */
public class BrandingDataManager extends MultithreadedExecutor {

    private static final String TAG = BrandingDataManager.class.getSimpleName();

    /**
     * Keys read from the "colorList" object inside branding.json. The image, title and login-logo
     * keys below them are read from the top-level object.
     */
    private static final String COLOR_LIST_TAG = "colorList";
    private static final String LOGIN_LOGO_TAG = "loginLogo";
    private static final String OPERATOR_LOGO_TAG = "operatorLogo";
    private static final String MAIN_SCREEN_LOGO_TAG = "mainScreenLogo";
    private static final String LIVE_TV_ICON_TAG = "liveTvIcon";
    private static final String VOD_ICON_TAG = "vodIcon";
    private static final String RECORDINGS_ICON_TAG = "recordingsIcon";
    private static final String MAIN_SCREEN_TITLE_TAG = "mainScreenTitle";
    private static final String EPG_FILTER_CUTV_ICON_TAG = "epgFilterCutvIcon";
    private static final String EPG_FILTER_HLS_ICON_TAG = "epgFilterHlsIcon";
    private static final String EPG_FILTER_ALL_ICON_TAG = "epgFilterAllIcon";
    private static final String EPG_MARKER_CUTV_ICON_TAG = "epgMarkerCutvIcon";
    private static final String EPG_MARKER_NDVR_ICON_TAG = "epgMarkerNdvrIcon";
    private static final String EPG_BACKGROUND_TAG = "epgBackground";
    private static final String EPG_SELECTED_BACKGROUND_TAG = "epgSelectedBackground";
    private static final String EPG_TIME_SLOT_NOW_BACKGROUND_TAG = "epgTimeSlotNowBackground";
    private static final String EPG_SELECTED_TEXT_COLOR_TAG = "epgSelectedTextColor";
    private static final String EPG_PROGRESS_BACKGROUND_TAG = "epgProgressBackground";
    private static final String EPG_PROGRESS_BAR_TAG = "epgProgressBar";
    private static final String BACKGROUND_TAG = "background";
    private static final String EPG_TEXT_COLOR_TAG = "epgTextColor";
    private static final String EPG_SECOND_LINE_TEXT_COLOR_TAG = "epgSecondLineTextColor";
    private static final String EPG_RUNNING_TEXT_COLOR_TAG = "epgRunningScheduleTextColor";
    private static final String EPG_GRID_COLOR_TAG = "epgGridColor";
    private static final String CHANNEL_SELECTOR_COLOR_TAG = "playingChannelSelectionColor";
    private static final String TIMELINE_COLOR_TAG = "timelineColor";
    private static final String TIMELINE_MARKER_COLOR_TAG = "timelineMarkerColor";
    private static final String UNPLAYABLE_TEXT_COLOR_TAG = "unplayableScheduleTextColor";
    private static final String DEFAULT_PRIMARY_TEXT_COLOR_TAG = "primaryTextColor";
    private static final String DEFAULT_SECONDARY_TEXT_COLOR_TAG = "secondaryTextColor";
    private static final String SEARCH_TITLE_TEXT_COLOR_TAG = "searchTitleTextColor";
    private static final String RECORDINGS_TITLE_TEXT_COLOR_TAG = "recordingsTitleTextColor";
    private static final String DETAILS_TITLE_TEXT_COLOR_TAG = "detailsTitleTextColor";
    private static final String SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
    private static final String NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";
    private static final String UNPLAYABLE_TINT_COLOR_TAG = "unplayableTintColor";
    private static final String EPG_MARKER_CUTV_BACKGROUND_TAG = "epgMarkerCutvBackground";
    private static final String EPG_MARKER_NDVR_BACKGROUND_TAG = "epgMarkerNdvrBackground";
    private static final String EPG_MARKER_DEFAULT_BACKGROUND_TAG = "epgMarkerDefaultBackground";
    private static final String FULLSCREEN_INFOBAR_TITLE_COLOR_TAG = "fullScreenInfoBarTitleColor";
    private static final String EPG_CHANNEL_NUMBER_DEFAULT_BACKGROUND_TAG = "epgChannelNumberBackground";

    /**
     * Keys read from each element of the "categoryList" array. The tab keys use the same strings
     * as the global tab colors, but they are read from the category object, not from colorList.
     */
    private static final String CATEGORY_LIST_TAG = "categoryList";
    private static final String VOD_CATEGORY_CONTENT_ID_TAG = "categoryId";
    private static final String VOD_CATEGORY_BACKGROUND_TAG = "categoryBackground";
    private static final String VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG = "categoryPrimaryTextColor";
    private static final String VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG = "categorySecondaryTextColor";
    private static final String VOD_CATEGORY_WANTS_BACKGROUND_GRADIENT_TAG = "categoryWantsBackgroundGradient";
    private static final String VOD_CATEGORY_ICON_TAG = "categoryIcon";
    private static final String VOD_CATEGORY_CELL_TEXT_COLOR_TAG = "categoryCellTextColor";
    private static final String VOD_CATEGORY_CELL_TEXT_SELECTED_COLOR_TAG = "categoryCellSelectedTextColor";
    private static final String VOD_CATEGORY_CELL_BACKGROUND_TAG = "categoryCellBackground";
    private static final String VOD_CATEGORY_CELL_BACKGROUND_SELECTED_TAG = "categoryCellSelectedBackground";
    private static final String VOD_CATEGORY_SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
    private static final String VOD_CATEGORY_NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";
    private static final String VOD_CATEGORY_SELECTED_TAB_BACKGROUND_TAG = "selectedTabBackground";
    private static final String VOD_CATEGORY_NONSELECTED_BACKGROUND_COLOR_TAG = "nonselectedTabBackground";

    /**
     * Content id that marks the category entry used as the default branding. initializeCategories
     * merges it into mDefaultVodBranding instead of adding it to the list.
     */
    private static final String DEFAULT = "DEFAULT";

    /**
     * Name of the zip both on the server side of the download and in the assets. branding.json is
     * expected at the top level of the unpacked zip.
     */
    private static final String BRANDING_FILE_NAME = "Android_Theme.zip";
    private static final String COLOR_LIST_PATH = "branding.json";
    /**
     * SharedPreferences key, in the package-named preferences file, holding the key of the last
     * zip that was downloaded and stored.
     */
    private static final String BRANDING_FILE_KEY = "BRANDING_FILE_KEY";

    private final Bus bus;
    private final Context context;

    /**
     * Each bitmap stays null until getBitmap loads it. Because the current value is passed as the
     * fallback, a later apply that lacks an image keeps the earlier bitmap.
     */
    private Bitmap mLoginLogo = null;
    private Bitmap mOperatorLogo = null;
    private Bitmap mMainScreenLogo = null;
    private Bitmap mLiveTvIcon = null;
    private Bitmap mVodIcon = null;
    private Bitmap mRecordingsIcon = null;
    private String mMainScreenTitle = null;
    private Bitmap mEpgFilterCutvIcon = null;
    private Bitmap mEpgFilterHlsIcon = null;
    private Bitmap mEpgFilterAllIcon = null;
    private Bitmap mEpgMarkerCutvIcon = null;
    private Bitmap mEpgMarkerNdvrIcon = null;
    /**
     * -1 marks a color that is not set yet. initializeColors replaces each of these with either a
     * branded value or a resource color.
     */
    private int mEpgBackground = -1;
    private int mEpgSelectedBackground = -1;
    private int mEpgTimeSlotNowBackground = -1;
    private int mEpgSelectedTextColor = -1;
    private int mEpgProgressBackground = -1;
    private int mEpgProgressBar = -1;
    private int mBackground = -1;
    private int mEpgTextColor = -1;
    private int mEpgSecondLineTextColor = -1;
    private int mEpgRunningScheduleTextColor = -1;
    private int mEpgGridColor = -1;
    private int mEpgMarkerCutvBackground = -1;
    private int mEpgMarkerNdvrBackground = -1;
    private int mEpgMarkerDefaultBackground = -1;
    private int mEpgChannelNumberBackground = -1;
    private int mFullscreenInfoBarTitleColor = -1;

    private int mChannelSelectorColor = -1;
    private int mTimelineColor = -1;
    private int mTimelineMarkerColor = -1;
    private int mUnplayableTextColor = -1;

    private int mTitleTextColor = -1;
    private int mSearchTitleTextColor = -1;
    private int mRecordingsTitleTextColor = -1;
    private int mDetailsTitleTextColor = -1;
    private int mContentTextColor = -1;

    private int mSelectedTabTextColor = -1;
    private int mNonselectedTabTextColor = -1;

    private int mUnplayableTintColor = -1;

    /**
     * Category styling looked up by content id. It always starts with the built-in entry whose id
     * is "-1", and the branded entries either replace it or are appended after it.
     */
    private final ArrayList<VodCategoryBranding> mCategoryBrandingList;
    private VodCategoryBranding mDefaultVodBranding;

    /**
     * Display density in dpi. It is set at the start of applyBranding(String, String), and
     * getBitmap uses it both as the scaling target and to decide whether to scale at all.
     */
    private int mScreenDensity;

    /**
     * Set to true by any path that obtains a usable zip. The private applyBranding reads it to
     * decide whether branding.json and the image files are parsed at all.
     */
    private boolean brandingFound;

    /**
     * The list must exist before resetCategoryBranding runs, because that method clears it and
     * then fills it.
     */
    public BrandingDataManager(final Context context, final Bus bus) {
        this.context = context;
        this.bus = bus;
        mCategoryBrandingList = new ArrayList<>();
        resetCategoryBranding();
    }

    /**
     * Rebuilds the category list with only the built-in entry (id "-1", gradient on). That entry
     * uses one resource color for its background, cell background and both tab backgrounds. It
     * also resets the default branding to all -1, so lookups get unset colors until applyBranding
     * sets real ones.
     */
    private void resetCategoryBranding() {
        mCategoryBrandingList.clear();
        int recomCatBG = context.getResources().getColor(R.color.recommended_category_background);
        mCategoryBrandingList.add(new VodCategoryBranding("-1", recomCatBG, true, null, -1, -1, -1, -1, recomCatBG, -1, -1, -1, recomCatBG, recomCatBG));
        mDefaultVodBranding = new VodCategoryBranding(DEFAULT, -1, false, null, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
    }

    /**
     * Chooses a zip source, unzips it and applies it. A matching key skips the network. Otherwise
     * the MD5 is checked first, so an unchanged zip is not downloaded twice. A failed download
     * with a non-200 answer wipes the unpacked files and leaves the fields as they are.
     */
    public void applyBranding(final String key, final @NonNull String url) {
        ItvLog.d(TAG, "Getting branding from " + url);
        // The checksum is expected at the zip URL plus ".md5", for example
        // ".../Android_Theme.zip.md5".
        String md5url = url + ".md5";
        File zipFileDir;
        mScreenDensity = context.getResources().getDisplayMetrics().densityDpi;
        // An empty string when nothing has been stored yet, so a non-null key never matches on a
        // first run.
        String currentKey = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(BRANDING_FILE_KEY, "");

        // getExternalFilesDir and getExternalCacheDir return null when external storage is not
        // available. In that case the app-internal directories are used instead.
        if (null == (zipFileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))) {
            zipFileDir = context.getFilesDir();
        }

        File brandingDir;
        if (null == (brandingDir = context.getExternalCacheDir())) {
            brandingDir = context.getCacheDir();
        }

        // ZipUtil.unzip writes into this directory later, so it has to exist before the unzip step
        // runs.
        if (!brandingDir.exists()) {
            brandingDir.mkdirs();
        }

        //check if downloaded branding present and if so get md5 checksum and check on server (if available)
        if (key != null && currentKey.equals(key)) {
            //check if we have previously downloaded the branding
            //if != then get branding from server
            //if not previously downloaded branding from url - compare md5 and download if not matching
            brandingFound = true;
        } else if ((key != null && !currentKey.equals(key)) || key == null) {
            // Only becomes true when the server checksum equals the checksum of the zip already on
            // disk. While it stays false, the code downloads the full zip.
            boolean md5matching = false;
            //try to get branding (checking md5 checksum first)
            ItvLog.i(TAG, "Trying to get branding md5 checksum");
            try {
                // Any IOException here (a bad URL or a connection failure) is logged, and
                // md5matching stays false, so the full download is still tried.
                Communicator.HttpResponse response = bus.http.get(new URL(md5url), null);
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // The server text is trimmed and compared without regard to case, so a
                    // trailing newline or upper-case hex still matches the local checksum.
                    String md5server = response.read();

                    try {
                        //get md5 checksum of the downloaded file (if available)
                        String md5client = ZipUtil.getMD5Checksum(new File(zipFileDir, BRANDING_FILE_NAME));
                        ItvLog.d(TAG, "MD5 on server    : " + md5server);
                        ItvLog.d(TAG, "MD5 of local file: " + md5client);

                        //reuse the local file if its checksum matches the one on the server
                        if (md5server.trim().equalsIgnoreCase(md5client)) {
                            // brandingFound is set here without touching the stored key, so the
                            // next call with the same key still goes through the MD5 check.
                            md5matching = true;
                            brandingFound = true;
                            ItvLog.d(TAG, "using previously downloaded branding");
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
                // Closes the checksum response on every outcome of the code check, once reading it
                // has been attempted.
                response.close();
            } catch (IOException e) {
                ItvLog.e(TAG, e.toString());
            }
            ItvLog.d(TAG, "MD5 is matching: " + md5matching);

            // Reached on a mismatch, a missing local zip, or a checksum request that failed.
            if (!md5matching) {
                //try to get branding from server
                ItvLog.i(TAG, "Trying to get branding from server");
                try {
                    // An IOException from this request, from the copy or from the rename is
                    // logged, and brandingFound is not set by this path.
                    Communicator.HttpResponse response = bus.http.get(new URL(url), null);
                    // A non-200 answer deletes the unpacked files and the downloaded zip, and
                    // returns without applying anything. The fields keep their current values.
                    // The download directory may be the app's files directory, so there only the
                    // zip is deleted.
                    if (response.code != HttpURLConnection.HTTP_OK) {
                        //download failed - wipe branding
                        response.close();
                        clearBrandingData(brandingDir);
                        new File(zipFileDir, BRANDING_FILE_NAME).delete();
                        return;
                    }
                    // The response body is copied through a 1024-byte buffer into the temporary
                    // file until read returns -1.
                    InputStream serverBrandingStream = new BufferedInputStream(response.stream);
                    // The download goes to a temporary file that replaces the previous zip only
                    // once it is complete.
                    File brandingTmp = new File(zipFileDir, BRANDING_FILE_NAME + ".tmp");
                    FileOutputStream brandingFile = null;
                    try {
                        brandingFile = new FileOutputStream(brandingTmp);
                        final byte[] data = new byte[1024];
                        int count;
                        while ((count = serverBrandingStream.read(data)) != -1) {
                            brandingFile.write(data, 0, count);
                        }
                        brandingFile.flush();
                    } finally {
                        try {
                            if (brandingFile != null) {
                                brandingFile.close();
                            }
                        } finally {
                            response.close();
                        }
                    }
                    // Replaces the previous zip only after the copy has finished. If the rename
                    // fails, the IOException skips the key update, so the old key stays stored.
                    if (!brandingTmp.renameTo(new File(zipFileDir, BRANDING_FILE_NAME))) {
                        throw new IOException("Unable to store " + BRANDING_FILE_NAME);
                    }

                    // The key is saved only after the new zip is in place. A later call with the
                    // same key then uses that zip without contacting the server.
                    SharedPreferences.Editor versionEditor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                    versionEditor.putString(BRANDING_FILE_KEY, key);
                    versionEditor.commit();

                    brandingFound = true;
                    ItvLog.i(TAG, "Using branding from server");
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
            }
        }
        // Unpacks the chosen zip over the branding directory and applies it. The application
        // context is passed so that the preferences and resources used later do not depend on the
        // caller's context.
        if (brandingFound) {
            try {
                ZipUtil.unzip(new File(zipFileDir, BRANDING_FILE_NAME), brandingDir);
                applyBranding(context.getApplicationContext(), brandingDir);
            } catch (IOException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * Uses the external cache directory as the unpack target and then applies whatever was
     * unpacked there.
     */
    public void applyBrandingFromAssets(Context context) {
        File brandingDir = context.getExternalCacheDir();
        this.getBrandingFromAssets(context, brandingDir);
    }

    /**
     * Copies the bundled zip from the assets into brandingDir, unzips it there, and then always
     * calls applyBranding. If the copy fails, colors and the default VOD branding still get
     * resource values, or values from any branding.json already present in brandingDir.
     */
    private void getBrandingFromAssets(Context context, File brandingDir) {
        //try to get branding from assets
        ItvLog.i(TAG, "Trying to get branding from assets");
        InputStream assetsBrandingStream = null;
        FileOutputStream brandingFile = null;
        File brandingFileZip = new File(brandingDir, BRANDING_FILE_NAME);
        try {
            // The zip is written next to the files it unpacks into, under the same name as in the
            // assets.
            brandingFile = new FileOutputStream(brandingFileZip);

            assetsBrandingStream = context.getAssets().open(BRANDING_FILE_NAME);
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = assetsBrandingStream.read(buf)) != -1) {
                brandingFile.write(buf, 0, bytesRead);
            }
            // Unzips before the output stream is closed in the finally block. FileOutputStream
            // writes without its own buffer, so the bytes are already in the file.
            ZipUtil.unzip(brandingFileZip, brandingDir);
            brandingFound = true;
            ItvLog.i(TAG, "Using branding from assets");
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } finally {
            if (assetsBrandingStream != null) {
                try {
                    assetsBrandingStream.close();
                } catch (Exception ignored) {
                }
            }
            if (brandingFile != null) {
                try {
                    brandingFile.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Runs even after an IOException, so the color fields never stay at -1 after this method.
        this.applyBranding(context, brandingDir);
    }

    /**
     * Parses branding.json from brandingDir when brandingFound is set, and loads the title, the
     * images and the login-logo file name. It then always sets the colors, rebuilds the default
     * VOD branding from them, and merges any category entries. When there is no branding,
     * colorList and categoryArray stay null, and only resource colors are used.
     */
    private void applyBranding(Context context, File brandingDir) {

        JSONObject colorList = null;
        JSONArray categoryArray = null;

        // A missing or malformed branding.json leaves params null. getBitmap then returns each
        // current bitmap, and the title falls back to the application label.
        if (brandingFound) {
            JSONObject params = null;
            InputStream colorListIn = null;
            try {
                File colorListJSON = new File(brandingDir, COLOR_LIST_PATH);
                colorListIn = new FileInputStream(colorListJSON);

                // The whole file is read into memory and decoded as UTF-8 before it is parsed.
                ByteArrayOutputStream colorListBytes = new ByteArrayOutputStream();
                final byte[] data = new byte[1024];
                int count;
                while ((count = colorListIn.read(data)) != -1) {
                    colorListBytes.write(data, 0, count);
                }
                colorListIn.close();

                // colorList and categoryList are optional. optJSONObject and optJSONArray return
                // null when they are absent, and the later steps handle null.
                params = new JSONObject(colorListBytes.toString("UTF-8"));
                colorList = params.optJSONObject(COLOR_LIST_TAG);
                categoryArray = params.optJSONArray(CATEGORY_LIST_TAG);

                ItvLog.i(TAG, "Branding params parsed");
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } catch (JSONException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                if (colorListIn != null) {
                    try {
                        colorListIn.close();
                    } catch (Exception e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
            }

            if (params != null) {
                mMainScreenTitle = params.optString(MAIN_SCREEN_TITLE_TAG, null);
                ItvLog.i(TAG, "Main screen title set to: " + mMainScreenTitle);
            }

            // Also covers a branding.json with no title key, because optString then returns null.
            if (mMainScreenTitle == null) {
                mMainScreenTitle = getDefaultAppTitle();
            }

            // The second argument after the key is the density the image was drawn for. For
            // example, the operator logo is treated as 480 dpi art, so on a 320 dpi screen it is
            // scaled to two thirds. The main screen logo uses the screen density, so it is never
            // scaled.
            mOperatorLogo = getBitmap(brandingDir, params, OPERATOR_LOGO_TAG, DisplayMetrics.DENSITY_XXHIGH, mOperatorLogo);
            mMainScreenLogo = getBitmap(brandingDir, params, MAIN_SCREEN_LOGO_TAG, mScreenDensity, mMainScreenLogo);
            mLiveTvIcon = getBitmap(brandingDir, params, LIVE_TV_ICON_TAG, DisplayMetrics.DENSITY_DEFAULT, mLiveTvIcon);
            mVodIcon = getBitmap(brandingDir, params, VOD_ICON_TAG, DisplayMetrics.DENSITY_DEFAULT, mVodIcon);
            mRecordingsIcon = getBitmap(brandingDir, params, RECORDINGS_ICON_TAG, DisplayMetrics.DENSITY_DEFAULT, mRecordingsIcon);
            mEpgFilterCutvIcon = getBitmap(brandingDir, params, EPG_FILTER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterCutvIcon);
            mEpgFilterHlsIcon = getBitmap(brandingDir, params, EPG_FILTER_HLS_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterHlsIcon);
            mEpgFilterAllIcon = getBitmap(brandingDir, params, EPG_FILTER_ALL_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterAllIcon);
            mEpgMarkerCutvIcon = getBitmap(brandingDir, params, EPG_MARKER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerCutvIcon);
            mEpgMarkerNdvrIcon = getBitmap(brandingDir, params, EPG_MARKER_NDVR_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerNdvrIcon);

            // Only the file name of the login logo is stored. It goes into the default
            // SharedPreferences under "LOGIN_LOGO_FILE", and it is null when the key is missing.
            String loginLogoFile = null;
            if (params != null) {
                loginLogoFile = params.optString(LOGIN_LOGO_TAG, null);
            }
            SharedPreferences.Editor loginScreenEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            loginScreenEditor.putString("LOGIN_LOGO_FILE", loginLogoFile);
            loginScreenEditor.commit();
        }

        // Runs whether or not branding was found. A null colorList makes every decode call return
        // the resource color.
        initializeColors(colorList, context.getResources());

        // The default category branding comes from the global colors just set. Cell text takes the
        // title text color, and the cell colors and tab backgrounds stay -1. This has to follow
        // initializeColors, or it would copy the -1 sentinels.
        mDefaultVodBranding = new VodCategoryBranding(DEFAULT, getBackground(), false, null, getTitleTextColor(), getContenetTextColor(), getTitleTextColor(), -1, -1, -1, getSelectedTabTextColor(), getNonselectedTabTextColor(), -1, -1);

        // Category entries are merged over this default, so this step must come after the default
        // is rebuilt.
        if (categoryArray != null) {
            initializeCategories(categoryArray, brandingDir);
        }
    }

    /**
     * Every color is taken from colorList when its string parses, and otherwise from the matching
     * resource color. The third argument is the alpha value that decode adds to strings written
     * without an alpha component.
     */
    private void initializeColors(JSONObject colorList, Resources resources) {
        mEpgBackground = decode(colorList, EPG_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_background_color));
        mEpgSelectedBackground = decode(colorList, EPG_SELECTED_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_selected_background_color));
        mEpgTimeSlotNowBackground = decode(colorList, EPG_TIME_SLOT_NOW_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_time_slot_now_background_color));
        mEpgSelectedTextColor = decode(colorList, EPG_SELECTED_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.epg_selected_text_color));
        mEpgProgressBackground = decode(colorList, EPG_PROGRESS_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_progress_background_color));
        mEpgProgressBar = decode(colorList, EPG_PROGRESS_BAR_TAG, Color.BLACK, resources.getColor(R.color.epg_progress_bar_color));
        mBackground = decode(colorList, BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.common_background));
        mEpgTextColor = decode(colorList, EPG_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.epg_text_color));
        mEpgSecondLineTextColor = decode(colorList, EPG_SECOND_LINE_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.epg_second_line_text_color));
        mEpgRunningScheduleTextColor = decode(colorList, EPG_RUNNING_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.epg_running_schedule_text_color));
        mEpgGridColor = decode(colorList, EPG_GRID_COLOR_TAG, Color.BLACK, resources.getColor(R.color.epg_grid_color));

        // Uses a half-alpha mask instead of black. "#336699" becomes 0xFF336699 + 0x80000000,
        // which wraps in 32-bit arithmetic to 0x7F336699.
        mChannelSelectorColor = decode(colorList, CHANNEL_SELECTOR_COLOR_TAG, 0x80000000, resources.getColor(R.color.epg_playing_channel_color));
        mTimelineColor = decode(colorList, TIMELINE_COLOR_TAG, 0x55000000, resources.getColor(R.color.epg_timeline_color));
        mTimelineMarkerColor = decode(colorList, TIMELINE_MARKER_COLOR_TAG, 0x55000000, resources.getColor(R.color.epg_timeline_marker_color));
        mUnplayableTextColor = decode(colorList, UNPLAYABLE_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.epg_unplayable_text_color));

        mTitleTextColor = decode(colorList, DEFAULT_PRIMARY_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.title_text_color));
        mSearchTitleTextColor = decode(colorList, SEARCH_TITLE_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.search_title_text_color));
        mRecordingsTitleTextColor = decode(colorList, RECORDINGS_TITLE_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.recordings_title_text_color));
        mDetailsTitleTextColor = decode(colorList, DETAILS_TITLE_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.phone_details_title_color));
        mContentTextColor = decode(colorList, DEFAULT_SECONDARY_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.content_text_color));

        mSelectedTabTextColor = decode(colorList, SELECTED_TAB_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.selected_tab_text_color));
        mNonselectedTabTextColor = decode(colorList, NONSELECTED_TAB_TEXT_COLOR_TAG, Color.BLACK, resources.getColor(R.color.not_selected_tab_text_color));

        // With the 0xCC000000 mask, a six-digit color ends up with alpha 0xCB, because 0xFF + 0xCC
        // = 0x1CB and the carry falls off.
        mUnplayableTintColor = decode(colorList, UNPLAYABLE_TINT_COLOR_TAG, 0xCC000000, resources.getColor(R.color.unplayable_tint_color));

        mEpgMarkerCutvBackground = decode(colorList, EPG_MARKER_CUTV_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_cutv_channel_marker_color));
        mEpgMarkerNdvrBackground = decode(colorList, EPG_MARKER_NDVR_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_ndvr_channel_marker_color));
        mEpgMarkerDefaultBackground = decode(colorList, EPG_MARKER_DEFAULT_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_default_channel_marker_color));
        mEpgChannelNumberBackground = decode(colorList, EPG_CHANNEL_NUMBER_DEFAULT_BACKGROUND_TAG, Color.BLACK, resources.getColor(R.color.epg_channel_number_background_color));
        mFullscreenInfoBarTitleColor = decode(colorList, FULLSCREEN_INFOBAR_TITLE_COLOR_TAG, Color.BLACK, resources.getColor(R.color.full_screen_info_bar_title_color));
    }

    /**
     * Looks up key in colorList and decodes it. A null colorList, a missing key or an unparsable
     * string all leave defaultColor unchanged.
     */
    private int decode(JSONObject colorList, String key, int mask, @ColorInt int defaultColor) {
        if (colorList != null) {
            String colorString = colorList.optString(key, null);
            defaultColor = decode(colorString, mask, defaultColor);
        }
        return defaultColor;
    }

    /**
     * Parses a color string with Color.parseColor. A value without an explicit alpha gets
     * alphaMask added. An empty, null or invalid string returns defaultColor.
     */
    private static int decode(String color, int alphaMask, int defaultColor) {
        if (!TextUtils.isEmpty(color)) {
            if (color.equalsIgnoreCase("#FFFFFF")) {
                //pure white is replaced by an almost white value
                color = "#FEFEFE";
            } else if (color.equalsIgnoreCase("#FFFFFFFF")) {
                //pure opaque white is replaced by an almost white value
                color = "#FFFEFEFE";
            }
            // Nine characters means "#AARRGGBB" with its own alpha, so nothing is added. Any other
            // accepted form gets the mask added. For example, "#336699" with Color.BLACK gives
            // 0xFF336699 + 0xFF000000, which is 0xFE336699.
            int alpha = color.length() == 9 ? 0 : alphaMask;
            try {
                // The pure-white replacement above keeps a decoded color from ever being -1.
                // Without it, "#FFFFFFFF" would parse to 0xFFFFFFFF, which fallback and the has*
                // checks treat as unset.
                defaultColor = Color.parseColor(color) + alpha;
            } catch (IllegalArgumentException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        return defaultColor;
    }

    /**
     * Loads the image named by key in params from brandingDir, scaled from density to the screen
     * density. Returns defaultBitmap when the key is absent, the file cannot be opened or does not
     * resolve inside brandingDir, or the data does not decode.
     */
    private Bitmap getBitmap(File brandingDir, JSONObject params, String key, int density, Bitmap defaultBitmap) {
        Bitmap result = null;

        String fileValue = null;
        if (params != null) {
            fileValue = params.optString(key, null);
        }

        if (fileValue != null) {
            FileInputStream iconStream = null;
            try {
                iconStream = new FileInputStream(resolveBrandingFile(brandingDir, fileValue));
                BitmapFactory.Options opts = null;
                // When the source density already equals the screen density, opts stays null and
                // decodeStream uses its normal behavior. Otherwise the bitmap is scaled by
                // mScreenDensity / density, for example 240 to 320 scales by 4/3.
                if (density != mScreenDensity) {
                    opts = new BitmapFactory.Options();
                    opts.inDensity = density;
                    opts.inTargetDensity = mScreenDensity;
                    opts.inScaled = true;
                }
                // decodeStream returns null for data it cannot decode. The null check below then
                // returns the previous bitmap.
                result = BitmapFactory.decodeStream(iconStream, null, opts);
                ItvLog.i(TAG, key + " icon found");
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                if (iconStream != null) {
                    try {
                        iconStream.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }

        // Covers a missing key, a rejected path, a file that could not be opened and undecodable
        // data.
        if (result == null) {
            result = defaultBitmap;
        }
        return result;
    }

    /**
     * Resolves name against brandingDir and rejects any result outside it. Both paths are made
     * canonical first, so "../x.png" or a link that leaves the directory does not pass the prefix
     * test.
     */
    private static File resolveBrandingFile(File brandingDir, String name) throws IOException {
        // A null brandingDir is compared against the canonical form of the empty path, which is
        // the process working directory.
        File base = (brandingDir != null ? brandingDir : new File("")).getCanonicalFile();
        File file = new File(brandingDir, name).getCanonicalFile();
        String basePath = base.getPath();
        // Adds a trailing separator so that a sibling such as "/cache2/x" does not match the base
        // "/cache". The base directory itself, without a file name, is rejected as well.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getPath().startsWith(prefix)) {
            throw new IOException("Branding file is outside of " + basePath + ": " + name);
        }
        return file;
    }

    /**
     * Fallback title: the label declared for the application in its manifest.
     */
    private String getDefaultAppTitle() {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * No code in this class assigns a bitmap to mLoginLogo. The login logo file name is written to
     * preferences instead.
     */
    public Bitmap getLoginLogo() {
        return mLoginLogo;
    }

    /**
     * First merges any "DEFAULT" entry into mDefaultVodBranding, then merges every other entry
     * over that default and stores it by content id. A JSONException, such as an entry without
     * categoryId, stops the loops, but entries already stored are kept.
     */
    private void initializeCategories(JSONArray categoryArray, File brandingDir) {
        int brandedCategoriesCount = categoryArray.length();
        try {

            // Only the first entry with id "DEFAULT" is used. The break skips any later ones.
            for (int i = 0; i < brandedCategoriesCount; i++) {
                JSONObject json = categoryArray.getJSONObject(i);
                if (DEFAULT.equals(json.getString(VOD_CATEGORY_CONTENT_ID_TAG))) {
                    VodCategoryBranding customDefault = new VodCategoryBranding(json, brandingDir);
                    mDefaultVodBranding = new VodCategoryBranding(customDefault, mDefaultVodBranding);
                    break;
                }
            }

            // Each entry is parsed a second time here, so its icon is decoded again as well.
            for (int i = 0; i < brandedCategoriesCount; i++) {
                VodCategoryBranding brandedCategory = new VodCategoryBranding(categoryArray.getJSONObject(i), brandingDir);
                // equals compares content ids only, so this skips exactly the entries whose id is
                // "DEFAULT".
                if (!brandedCategory.equals(mDefaultVodBranding)) {
                    VodCategoryBranding mergedCategory = new VodCategoryBranding(brandedCategory, mDefaultVodBranding);
                    // indexOf also matches by content id. An entry with id "-1" replaces the
                    // built-in recommended entry, and a repeated id in the array replaces the
                    // earlier one, so the last entry wins.
                    int categoryIndex = mCategoryBrandingList.indexOf(mergedCategory);
                    if (categoryIndex == -1) {
                        mCategoryBrandingList.add(mergedCategory);
                    } else {
                        mCategoryBrandingList.set(categoryIndex, mergedCategory);
                    }
                }
            }

        } catch (JSONException e) {
            ItvLog.e(TAG, "Unable to parse VOD branding categories", e);
        }
    }

    /**
     * Never returns null. A null category, or a content id that no list entry has, yields
     * mDefaultVodBranding, which the constructor always sets.
     */
    @NonNull
    public VodCategoryBranding getBrandingForCategory(CommonInfo category) {
        if (category != null) {
            ItvLog.d(TAG, "Trying to find branding color for " + category.getTitle());
            // Linear search in list order. Ids are unique in the list because initializeCategories
            // replaces entries by id instead of adding duplicates.
            for (VodCategoryBranding branding : mCategoryBrandingList) {
                if (branding.mContentId.equals(category.getContentId())) {
                    ItvLog.d(TAG, "Branding color found: " + branding.mBackgroundColor);
                    return branding;
                }
            }
        }
        ItvLog.d(TAG, "Branding color not found for " + category);
        return mDefaultVodBranding;
    }

    /**
     * Each image getter returns the last bitmap loaded, or null when none has loaded since
     * construction or resetBranding.
     */
    public Bitmap getOperatorLogo() {
        return mOperatorLogo;
    }

    public Bitmap getMainScreenLogo() {
        return mMainScreenLogo;
    }

    public Bitmap getLiveTvIcon() {
        return mLiveTvIcon;
    }

    public Bitmap getVodIcon() {
        return mVodIcon;
    }

    public Bitmap getRecordingsIcon() {
        return mRecordingsIcon;
    }

    public Bitmap getEpgFilterCutvIcon() {
        return mEpgFilterCutvIcon;
    }

    public Bitmap getEpgFilterHlsIcon() {
        return mEpgFilterHlsIcon;
    }

    public Bitmap getEpgFilterAllIcon() {
        return mEpgFilterAllIcon;
    }

    public Bitmap getEpgMarkerCutvIcon() {
        return mEpgMarkerCutvIcon;
    }

    public Bitmap getEpgMarkerNdvrIcon() {
        return mEpgMarkerNdvrIcon;
    }

    /**
     * Null until the private applyBranding runs once, after which it is either the branded title
     * or the application label.
     */
    public String getTitle() {
        return mMainScreenTitle;
    }

    /**
     * The color getters return -1 until initializeColors has run, and again after resetBranding.
     */
    @ColorInt
    public int getEpgBackground() {
        return mEpgBackground;
    }

    @ColorInt
    public int getEpgSelectedBackground() {
        return mEpgSelectedBackground;
    }

    @ColorInt
    public int getEpgTimeSlotNowBackground() {
        return mEpgTimeSlotNowBackground;
    }

    @ColorInt
    public int getEpgSelectedTextColor() {
        return mEpgSelectedTextColor;
    }

    @ColorInt
    public int getEpgProgressBackground() {
        return mEpgProgressBackground;
    }

    @ColorInt
    public int getEpgProgressBar() {
        return mEpgProgressBar;
    }

    @ColorInt
    public int getBackground() {
        return mBackground;
    }

    @ColorInt
    public int getEpgTextColor() {
        return mEpgTextColor;
    }

    @ColorInt
    public int getEpgSecondLineTextColor() {
        return mEpgSecondLineTextColor;
    }

    @ColorInt
    public int getEpgRunningScheduleTextColor() {
        return mEpgRunningScheduleTextColor;
    }

    @ColorInt
    public int getEpgGridColor() {
        return mEpgGridColor;
    }

    @ColorInt
    public int getChannelSelectorColor() {
        return mChannelSelectorColor;
    }

    @ColorInt
    public int getTimelineColor() {
        return mTimelineColor;
    }

    @ColorInt
    public int getTimelineMarkerColor() {
        return mTimelineMarkerColor;
    }

    @ColorInt
    public int getUnplayableTextColor() {
        return mUnplayableTextColor;
    }

    @ColorInt
    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    @ColorInt
    public int getSearchTitleTextColor() {
        return mSearchTitleTextColor;
    }

    @ColorInt
    public int getRecordingsTitleTextColor() {
        return mRecordingsTitleTextColor;
    }

    @ColorInt
    public int getDetailsTitleTextColor() {
        return mDetailsTitleTextColor;
    }

    /**
     * Returns the color read from the "secondaryTextColor" key. The default VOD branding uses it
     * as its content text color.
     */
    @ColorInt
    public int getContenetTextColor() {
        return mContentTextColor;
    }

    @ColorInt
    public int getSelectedTabTextColor() {
        return mSelectedTabTextColor;
    }

    @ColorInt
    public int getNonselectedTabTextColor() {
        return mNonselectedTabTextColor;
    }

    @ColorInt
    public int getUnplayableTintColor() {
        return mUnplayableTintColor;
    }

    @ColorInt
    public int getEpgMarkerCutvBackground() {
        return mEpgMarkerCutvBackground;
    }

    @ColorInt
    public int getEpgMarkerNdvrBackground() {
        return mEpgMarkerNdvrBackground;
    }

    @ColorInt
    public int getEpgMarkerDefaultBackground() {
        return mEpgMarkerDefaultBackground;
    }

    @ColorInt
    public int getEpgChannelNumberBackground() {
        return mEpgChannelNumberBackground;
    }

    @ColorInt
    public int getFullscreenInfoBarTitleColor() {
        return mFullscreenInfoBarTitleColor;
    }

    /**
     * Deletes only the direct children of brandingDir. File.delete fails on a subdirectory that is
     * not empty, and each failure is logged.
     */
    private void clearBrandingData(File brandingDir) {
        ItvLog.i(TAG, "Wiping branding files");
        // clear all files in the given directory
        File[] imageList = brandingDir.listFiles();
        if (imageList != null) {
            for (File image : imageList) {
                boolean isDeleted = image.delete();
                if (!isDeleted) {
                    ItvLog.e(TAG, "Wiping branding files");
                }
            }
        }
    }

    /**
     * Clears the in-memory state only. The zip, the unpacked files, the stored key, the login-logo
     * preference and brandingFound are left as they are.
     */
    public void resetBranding() {
        ItvLog.w(TAG, "Resetting branding");
        mLoginLogo = null;
        mOperatorLogo = null;
        mMainScreenLogo = null;
        mLiveTvIcon = null;
        mVodIcon = null;
        mRecordingsIcon = null;
        mMainScreenTitle = null;
        mEpgFilterCutvIcon = null;
        mEpgFilterHlsIcon = null;
        mEpgFilterAllIcon = null;
        mEpgMarkerCutvIcon = null;
        mEpgMarkerNdvrIcon = null;
        mEpgBackground = -1;
        mEpgSelectedBackground = -1;
        mEpgTimeSlotNowBackground = -1;
        mEpgSelectedTextColor = -1;
        mEpgProgressBackground = -1;
        mEpgProgressBar = -1;
        mBackground = -1;
        mEpgTextColor = -1;
        mEpgSecondLineTextColor = -1;
        mEpgRunningScheduleTextColor = -1;
        mEpgGridColor = -1;
        mEpgMarkerCutvBackground = -1;
        mEpgMarkerNdvrBackground = -1;
        mEpgMarkerDefaultBackground = -1;
        mEpgChannelNumberBackground = -1;
        mFullscreenInfoBarTitleColor = -1;
        mChannelSelectorColor = -1;
        mTimelineColor = -1;
        mTimelineMarkerColor = -1;
        mUnplayableTextColor = -1;
        mTitleTextColor = -1;
        mSearchTitleTextColor = -1;
        mRecordingsTitleTextColor = -1;
        mDetailsTitleTextColor = -1;
        mContentTextColor = -1;
        mSelectedTabTextColor = -1;
        mNonselectedTabTextColor = -1;
        mUnplayableTintColor = -1;
        resetCategoryBranding();
    }

    /**
     * Adds nothing to the executor's own cleanup.
     */
    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * Immutable styling for one VOD category, identified by content id. A color of -1 means unset,
     * and the merging constructor fills such colors from a default entry.
     */
    public class VodCategoryBranding {
        private final String mContentId;
        private final int mBackgroundColor;
        private final boolean mWantsGradientBackground;
        private final Bitmap mIcon;
        private final int mTitleTextColor;
        private final int mContentTextColor;
        private final int mCellTextColor;
        private final int mCellTextSelectedColor;
        private final int mCellBackgroundColor;
        private final int mCellBackgroundSelectedColor;

        /**
         * Tab text colors and tab backgrounds specific to this category.
         */
        private final int mSelectedTabTextColor;
        private final int mNonselectedTabTextColor;
        private final int mSelectedTabBackground;
        private final int mNonselectedTabBackground;

        /**
         * Plain field-by-field constructor. It is used for the built-in entries and by the merging
         * constructor.
         */
        protected VodCategoryBranding(String contentId, int backgroundColor, boolean wantsGradientBackground, Bitmap icon, int titleTextColor, int contentTextColor, int cellTextColor, int cellTextSelectedColor, int cellBackgroundColor, int cellBackgroundSelectedColor,
                                      int selectedTabTextColor, int nonselectedTabTextColor, int selectedTabBackground, int nonselectedTabBackround) {
            mContentId = contentId;
            mBackgroundColor = backgroundColor;
            mWantsGradientBackground = wantsGradientBackground;
            mIcon = icon;
            mTitleTextColor = titleTextColor;
            mContentTextColor = contentTextColor;
            mCellTextColor = cellTextColor;
            mCellTextSelectedColor = cellTextSelectedColor;
            mCellBackgroundColor = cellBackgroundColor;
            mCellBackgroundSelectedColor = cellBackgroundSelectedColor;
            mSelectedTabTextColor = selectedTabTextColor;
            mNonselectedTabTextColor = nonselectedTabTextColor;
            mSelectedTabBackground = selectedTabBackground;
            mNonselectedTabBackground = nonselectedTabBackround;
        }

        /**
         * Builds an entry from one categoryList element, reading its icon from brandingDir. Throws
         * JSONException when categoryId is missing.
         */
        protected VodCategoryBranding(JSONObject json, File brandingDir) throws JSONException {
            InputStream categoryIconStream = null;
            Bitmap icon = null;

            mContentId = json.getString(VOD_CATEGORY_CONTENT_ID_TAG);
            // optString returns "" for an absent key, and the fallback Color.WHITE is 0xFFFFFFFF,
            // which is -1. So every color missing from the entry comes out as unset, and the merge
            // later fills it from the default.
            mBackgroundColor = decode(json.optString(VOD_CATEGORY_BACKGROUND_TAG), Color.BLACK, Color.WHITE);
            // An entry without this key asks for a gradient. The merging constructor keeps this
            // value as it is.
            mWantsGradientBackground = json.optBoolean(VOD_CATEGORY_WANTS_BACKGROUND_GRADIENT_TAG, true);
            mTitleTextColor = decode(json.optString(VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mContentTextColor = decode(json.optString(VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mCellTextColor = decode(json.optString(VOD_CATEGORY_CELL_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mCellTextSelectedColor = decode(json.optString(VOD_CATEGORY_CELL_TEXT_SELECTED_COLOR_TAG), Color.BLACK, Color.WHITE);
            mCellBackgroundColor = decode(json.optString(VOD_CATEGORY_CELL_BACKGROUND_TAG), Color.BLACK, Color.WHITE);
            mCellBackgroundSelectedColor = decode(json.optString(VOD_CATEGORY_CELL_BACKGROUND_SELECTED_TAG), Color.BLACK, Color.WHITE);
            mSelectedTabTextColor = decode(json.optString(VOD_CATEGORY_SELECTED_TAB_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mNonselectedTabTextColor = decode(json.optString(VOD_CATEGORY_NONSELECTED_TAB_TEXT_COLOR_TAG), Color.BLACK, Color.WHITE);
            mSelectedTabBackground = decode(json.optString(VOD_CATEGORY_SELECTED_TAB_BACKGROUND_TAG), Color.BLACK, Color.WHITE);
            mNonselectedTabBackground = decode(json.optString(VOD_CATEGORY_NONSELECTED_BACKGROUND_COLOR_TAG), Color.BLACK, Color.WHITE);

            try {
                // The icon is decoded at its own size, without the density scaling getBitmap
                // applies. A path outside brandingDir, or a file that cannot be opened, leaves the
                // icon null, and the merge then uses the default icon.
                String categoryIconName = json.optString(VOD_CATEGORY_ICON_TAG, null);
                if (categoryIconName != null) {
                    File categoryIconFile = resolveBrandingFile(brandingDir, categoryIconName);
                    categoryIconStream = new FileInputStream(categoryIconFile);
                    icon = BitmapFactory.decodeStream(categoryIconStream);
                    ItvLog.i(TAG, "Main screen logo found");
                }
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                if (categoryIconStream != null) {
                    try {
                        categoryIconStream.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
            mIcon = icon;
        }

        /**
         * Combines two entries. The id and the gradient flag come from primary, and each color or
         * the icon comes from primary unless it is unset, in which case defaults supplies it. Cell
         * text falls back further to the title text: if both cell colors are -1 and primary's
         * title is 0xFF112233, the cell text becomes 0xFF112233.
         */
        protected VodCategoryBranding(VodCategoryBranding primary, VodCategoryBranding defaults) {
            this(primary.mContentId,
                    fallback(primary.getBackgroundColor(), defaults.getBackgroundColor()),
                    primary.wantsGradientBackground(),
                    primary.getIcon() != null ? primary.getIcon() : defaults.getIcon(),
                    fallback(primary.getTitleTextColor(), defaults.getTitleTextColor()),
                    fallback(primary.getContentTextColor(), defaults.getContentTextColor()),
                    fallback(fallback(primary.getCellTextColor(), defaults.getCellTextColor()), fallback(primary.getTitleTextColor(), defaults.getTitleTextColor())),
                    fallback(primary.getCellTextSelectedColor(), defaults.getCellTextSelectedColor()),
                    fallback(primary.getCellBackgroundColor(), defaults.getCellBackgroundColor()),
                    fallback(primary.getCellBackgroundSelectedColor(), defaults.getCellBackgroundSelectedColor()),
                    fallback(primary.getSelectedTabTextColor(), defaults.getSelectedTabTextColor()),
                    fallback(primary.getNonselectedTabTextColor(), defaults.getNonselectedTabTextColor()),
                    fallback(primary.getSelectedTabBackground(), defaults.getSelectedTabBackground()),
                    fallback(primary.getNonselectedTabBackground(), defaults.getNonselectedTabBackground()));
        }

        public String getContentId() {
            return mContentId;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        public int getTitleTextColor() {
            return mTitleTextColor;
        }

        public int getContentTextColor() {
            return mContentTextColor;
        }

        public int getCellTextColor() {
            return mCellTextColor;
        }

        public int getCellTextSelectedColor() {
            return mCellTextSelectedColor;
        }

        public int getCellBackgroundColor() {
            return mCellBackgroundColor;
        }

        public int getCellBackgroundSelectedColor() {
            return mCellBackgroundSelectedColor;
        }

        public int getSelectedTabTextColor() {
            return mSelectedTabTextColor;
        }

        public int getNonselectedTabTextColor() {
            return mNonselectedTabTextColor;
        }

        public int getSelectedTabBackground() {
            return mSelectedTabBackground;
        }

        public int getNonselectedTabBackground() {
            return mNonselectedTabBackground;
        }

        /**
         * The has* checks test against the -1 sentinel that decode and fallback use for a missing
         * color.
         */
        public boolean hasBackgroundColor() {
            return mBackgroundColor != -1;
        }

        public boolean wantsGradientBackground() {
            return mWantsGradientBackground;
        }

        public boolean hasIcon() {
            return mIcon != null;
        }

        public boolean hasTitleTextColor() {
            return mTitleTextColor != -1;
        }

        public boolean hasContentTextColor() {
            return mContentTextColor != -1;
        }

        public boolean hasCellTextColor() {
            return mCellTextColor != -1;
        }

        public boolean hasCellBackgroundColor() {
            return mCellBackgroundColor != -1;
        }

        /**
         * Two entries are equal when their content ids are equal, whatever their colors. List
         * lookups with indexOf rely on this.
         */
        @Override
        public boolean equals(Object object) {
            return mContentId != null && object != null && (object instanceof VodCategoryBranding) ? mContentId.equals(((VodCategoryBranding) object).mContentId) : false;
        }

        /**
         * Consistent with equals, which also uses only the content id.
         */
        @Override
        public int hashCode() {
            return mContentId.hashCode();
        }
    }

    /**
     * Returns color unless it is the -1 sentinel. For example, fallback(-1, 0xFF202020) gives
     * 0xFF202020, and fallback(0xFF101010, 0xFF202020) gives 0xFF101010.
     */
    protected static int fallback(int color, int defaultColor) {
        return color == -1 ? defaultColor : color;
    }
}
