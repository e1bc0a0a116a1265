package com.vallenex.android.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists the fonts installed on the device.
 */
public final class FontManager {

    private static final String[] FONT_DIRS = { "/system/fonts", "/system/font", "/data/fonts" };

    private FontManager() {
    }

    /**
     * Maps each font file name without its extension (e.g. "Roboto-Regular") to the file's
     * absolute path, for the .ttf and .otf files of the system font directories. Never null.
     */
    public static HashMap<String, String> enumerateFonts() {
        HashMap<String, String> fonts = new HashMap<String, String>();
        for (String dirName : FONT_DIRS) {
            File[] files = new File(dirName).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                String lower = name.toLowerCase(Locale.US);
                if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                    fonts.put(name.substring(0, name.length() - 4), file.getAbsolutePath());
                }
            }
        }
        return fonts;
    }
}
