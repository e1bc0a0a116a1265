/*
 * Computes the MD5 checksum of a file and extracts a zip archive into a directory. Both read
 * through a fixed buffer and close their streams in finally, so an exception still releases the
 * files; unzip stops at the first entry that fails its path check and keeps the files already
 * written.
 */
package com.vallenex.android.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Checksum and extraction of the branding archive.
 */
public final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Returns the MD5 digest of the file as lower-case hex.
     */
    public static String getMD5Checksum(File file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1) {
                md5.update(buf, 0, count);
            }
        } finally {
            in.close();
        }
        // The sixteen MD5 digest bytes become 32 hex characters.
        return Security.toHex(md5.digest());
    }

    /**
     * Extracts every entry of {@code zip} below {@code destDir}, creating directories as needed
     * and overwriting existing files.
     */
    public static void unzip(File zip, File destDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] buf = new byte[8192];
            String destPath = destDir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                // Canonical paths resolve .. and symbolic links, so an entry ../x under /d becomes
                // /x and is refused; the separator is appended so /dx/a does not pass as inside
                // /d.
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry outside destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created for each file because an archive may hold a file without a
                // separate entry for its directory.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int count;
                    // ZipInputStream returns -1 at the end of the current entry, so this loop
                    // copies just one entry.
                    while ((count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
