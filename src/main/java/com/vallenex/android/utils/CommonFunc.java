package com.vallenex.android.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File locations used by the player and its DRM library.
 */
public final class CommonFunc {

    private static final String TAG = "CommonFunc";

    private CommonFunc() {
    }

    /**
     * Copies the asset {@code assetName} to {@code getUserPath(context) + "/" + destName},
     * replacing any earlier copy. A failure is logged only.
     */
    public static void copyfile(Context context, String assetName, String destName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(getUserPath(context) + "/" + destName);
            byte[] buf = new byte[4096];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, "Failed to copy asset " + assetName, e);
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * The app-private data directory (e.g. /data/data/&lt;package&gt;).
     */
    public static String getUserPath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /**
     * The directory the app's native libraries were installed to.
     */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
