package com.vallenex.android.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrapper around {@link Log}, with helpers for payloads longer than one logcat line.
 */
public final class ItvLog {

    /** Logcat truncates longer messages, so long payloads are split into chunks of this size. */
    private static final int CHUNK = 4000;

    private ItvLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Private data (such as a playback URL): logged only when the tag is enabled for VERBOSE,
     * e.g. with {@code adb shell setprop log.tag.<tag> VERBOSE}.
     */
    public static void p(String tag, String msg) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * Logs the label and then the whole text in chunks, so nothing is lost to logcat truncation.
     */
    public static void dFull(String tag, String label, String text) {
        Log.d(tag, label);
        if (text == null) {
            Log.d(tag, "null");
            return;
        }
        for (int start = 0; start < text.length(); start += CHUNK) {
            Log.d(tag, text.substring(start, Math.min(text.length(), start + CHUNK)));
        }
    }

    /**
     * Like {@link #dFull}, indenting the text first when it is a JSON object or array.
     */
    public static void dJson(String tag, String label, String json) {
        String text = json;
        if (json != null) {
            try {
                String trimmed = json.trim();
                if (trimmed.startsWith("{")) {
                    text = new JSONObject(trimmed).toString(2);
                } else if (trimmed.startsWith("[")) {
                    text = new JSONArray(trimmed).toString(2);
                }
            } catch (JSONException e) {
                // not JSON: logged as it is
            }
        }
        dFull(tag, label, text);
    }
}
