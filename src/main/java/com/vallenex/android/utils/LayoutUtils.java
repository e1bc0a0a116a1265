package com.vallenex.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.vallenex.android.constants.ItvScreenType;

import java.io.InputStream;

/**
 * Screen facts recorded at start-up by the activities.
 */
public final class LayoutUtils {

    /** This device's multiscreen type; null until {@link #initialize} has run. */
    public static ItvScreenType deviceType;

    private static DisplayMetrics sMetrics;
    private static boolean sTablet;

    private LayoutUtils() {
    }

    public static void initialize(Context context, DisplayMetrics metrics, boolean isTablet) {
        sMetrics = metrics;
        sTablet = isTablet;
        deviceType = isTablet ? ItvScreenType.ANDROID_TABLET : ItvScreenType.ANDROID_PHONE;
    }

    public static boolean isTablet() {
        return sTablet;
    }

    public static DisplayMetrics getMetrics() {
        return sMetrics;
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dpToPixels(int dp) {
        return Math.round(dp * sMetrics.density);
    }

    /**
     * Always returns null; callers treat null as "no key".
     */
    public static String getFromStream(Context context, InputStream stream, int flags) {
        // The licence key hidden in the resource is not recovered here.
        return null;
    }
}
