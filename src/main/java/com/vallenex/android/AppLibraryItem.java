/*
 * Reads the bundled app-library.json asset into a list of items, each holding a name, an image and
 * a package string taken from one JSON object. An entry must contain all three keys or parsing
 * stops at that entry.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item from the application library read from app-library.json.
 */

public class AppLibraryItem extends ItvCommonObject {

    private static final String TAG = "AppLibraryItem";
    private static final String APP_NAME = "app_name";
    private static final String APP_IMAGE = "app_image";
    private static final String APP_PACKAGE = "app_package";

    private String appName;
    private String appImage;
    private String appUrl;

    /**
     * Throws a JSONException if any of the three keys is missing. The app_package value is stored
     * as appUrl.
     */
    public AppLibraryItem(JSONObject jData) throws JSONException {
        appName = jData.getString(APP_NAME);
        appImage = jData.getString(APP_IMAGE);
        appUrl = jData.getString(APP_PACKAGE);
    }

    public String getAppName() {
        return appName;
    }

    public String getAppImage() {
        return appImage;
    }

    public String getAppUrl() {
        return appUrl;
    }

    /**
     * Sizes the buffer from available() and reads once. IO and JSON errors are logged, never
     * thrown, and the list parsed so far is returned. For example, if the third entry lacks
     * app_image, the first two items are returned; the result is never null.
     */
    public static List<CommonInfo> getAppLibraryList(Context context) {
        AssetManager assetManager = context.getAssets();

        int apps = 0;
        List<CommonInfo> appList = new ArrayList<CommonInfo>();
        InputStream is = null;
        try {
            is = assetManager.open("app-library.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            JSONArray jappLibrary = new JSONArray(json);
            for(apps = 0; apps < jappLibrary.length(); apps++) {
                appList.add(new AppLibraryItem(jappLibrary.getJSONObject(apps)));
            }

        } catch (IOException ex) {
            ItvLog.w(TAG, ex.getMessage());
        } catch (JSONException je) {
            ItvLog.w(TAG, je.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ce) {
                    ItvLog.w(TAG, ce.getMessage());
                }
            }
        }
        return appList;
    }
}
