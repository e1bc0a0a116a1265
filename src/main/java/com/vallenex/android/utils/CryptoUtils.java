/*
 * Encrypts and decrypts bytes and strings with AES in CBC mode, under a key derived from a
 * password, and stores strings in SharedPreferences in that form. Byte encryption writes a framed
 * IV-length integer, then the IV, then the ciphertext. Decryption reads the same layout back, so
 * the two must change together. The string forms wrap these with UTF-8 and Base64, and putString
 * and getString fall back to plain text when a value cannot be encrypted or decrypted. sink and
 * toByteArray copy streams and are used by decryption to read the remaining body.
 */
package com.vallenex.android.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HASH_ALGORITHM = "MD5";
    private static final String CHARSET = "UTF-8";

    /**
     * The MD5 digest of the UTF-8 password is 16 bytes, so the key is a 128-bit AES key, and the
     * same password always gives the same key.
     */
    private static SecretKey toKey(String password) throws NoSuchAlgorithmException {
        MessageDigest hash =  MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] keyBytes = hash.digest(strToBytes(password));        
        SecretKeySpec encryptionKey = new SecretKeySpec(keyBytes, TRANSFORMATION);
        return encryptionKey;
    }

    private static Cipher makeCipher(SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher supplies its own; encrypt reads it back with getIV and
        // writes it to the output.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    private static Cipher makeDeCipher(SecretKey key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] strToBytes(String s) {
        try {
            return s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("FATAL: " + CHARSET+" charset is not available.");
        }
    }

    public static byte[] encrypt(String password, byte[] original) throws GeneralSecurityException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SecretKey key = toKey(password);
        Cipher cipher = makeCipher(key);
        byte[] iv = cipher.getIV();
        
        try {
            // Output layout: the IV length as an int framed by an object stream, then the IV
            // bytes, then the padded ciphertext; for AES the IV is 16 bytes.
            writeInt(baos, iv.length);
            baos.write(cipher.getIV());
            baos.write(cipher.doFinal(original));
            baos.flush();
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        return baos.toByteArray();
    }

    public static byte[] decrypt(String password, byte[] cipherText) throws GeneralSecurityException {
        byte[] body, iv;
        ByteArrayInputStream bais = new ByteArrayInputStream(cipherText);

        try {
            // Reads the framed length written by writeInt; all bytes after the IV are taken as
            // ciphertext.
            int ivLen = readInt(bais);
            iv = new byte[ivLen];
            bais.read(iv);
            body = toByteArray(bais);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        SecretKey key = toKey(password);
        Cipher cipher = makeDeCipher(key, iv);

        // A wrong password or corrupted data usually fails the padding check here with a
        // GeneralSecurityException, which getString relies on to detect unencrypted values.
        return cipher.doFinal(body);
    }

    public static String encrypt(String key, String original) throws GeneralSecurityException {
       // NO_WRAP keeps the Base64 text on a single line with no line breaks.
       return Base64.encodeToString(encrypt(key, strToBytes(original)), BASE64_FLAGS);
    }

    public static String decrypt(String key, String cipherText) throws GeneralSecurityException {
        byte[] cipherBytes;
        try {
            cipherBytes = Base64.decode(cipherText, BASE64_FLAGS);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        
        byte[] originalBytes = decrypt(key, cipherBytes);
        
        String decrypted;
        try {
            decrypted = new String(originalBytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }        
        return decrypted;
    }

    /**
     * Returns the same editor so calls can be chained; nothing is saved until the caller commits
     * or applies it.
     */
    public static SharedPreferences.Editor putString(String key, SharedPreferences.Editor editor, String keyName, String value) {
        try {
            // If encryption fails, the plain value is stored unchanged. getString later returns it
            // as-is because decrypting it fails. A null value is stored as null, which removes
            // the entry.
            value = value == null ? null : encrypt(key, value);
        } catch (GeneralSecurityException e) {
            ItvLog.d(TAG, "Unable to encrypt user accounts!", e);
        }
        
        editor.putString(keyName, value);
        return editor;
    }

    /**
     * A missing entry yields defaultValue directly, without any attempt to decrypt it.
     */
    public static String getString(String decryptionKey, SharedPreferences prefs, String keyName, String defaultValue) {
        String value = prefs.getString(keyName, null);
        
        if (value != null) {
            try {
                value = decrypt(decryptionKey, value);
            } catch (GeneralSecurityException e) {
                // A value that cannot be decrypted is returned as stored,
                // so values written without encryption can still be read
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    private static final int BASE64_FLAGS = Base64.NO_WRAP;
    private static final String TAG = CryptoUtils.class.getSimpleName();

    /**
     * Each call wraps the stream in a new object stream, which writes its stream header before the
     * int; readInt expects that header.
     */
    private static void writeInt(OutputStream os, int i) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeInt(i);
        oos.flush();
    }

    private static int readInt(InputStream is) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(is);
        return ois.readInt();
    }

    private static int BUFFER_SIZE = 1024*4;
    
    /**
     * Copies until read returns -1 and returns the total number of bytes copied; for example,
     * 10000 bytes read in full buffers arrive as 4096, 4096 and 1808, giving 10000.
     */
    public static long sink(InputStream is, OutputStream os) throws IOException {
        long count = 0;
        byte[] buf = new byte[BUFFER_SIZE];
        int read = is.read(buf);
        while (read != -1) {
            count += read;
            os.write(buf, 0, read);
            read = is.read(buf);
        }
        return count;
    }
    
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sink(is, baos);
        // The input stream is closed here, so callers must not use it afterwards.
        is.close();
        return baos.toByteArray();
    }
}
