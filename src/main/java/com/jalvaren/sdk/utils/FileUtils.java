/*
 * Builds the SDK's cache file paths and reads and writes whole text files as UTF-8. Video files
 * sit in the shared video folder, named by the lowercase hex MD5 of their url. VAST answers sit in
 * the app cache, named by slot id. ImageLoader also uses md5 and close for its own files.
 */
package com.jalvaren.sdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Where the video at url is downloaded: the video folder, named by the MD5 of the url.
     */
    public static String getCacheFilePath(Context context, String url) {
        // context is not used; a null url is hashed as the text "null", so every null url maps to
        // one file.
        return new File(StorageConfig.StoragePaths.getVideoDir(), md5(String.valueOf(url))).getAbsolutePath();
    }

    /**
     * Where the raw VAST answer of a slot is kept, in the app's cache folder.
     */
    public static String getVideoCachePath(Context context, int slotId) {
        // Slot 7 gives <cache folder>/video_slot_7.xml, and each write replaces that slot's
        // earlier answer.
        return new File(context.getCacheDir(), "video_slot_" + slotId + ".xml").getAbsolutePath();
    }

    /** Writes data as UTF-8, replacing the file. Errors are logged. */
    public static void writeStringToFile(String path, String data, Context context) {
        OutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                // Parent folders are made first, since FileOutputStream fails when they are
                // missing.
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            LogPrinter.w("Appcoach", "write " + path + " failed", e);
        } finally {
            close(out);
        }
    }

    /** The file's text as UTF-8, or null when it cannot be read. */
    public static String readFileToString(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing file raises FileNotFoundException, an IOException, and so also ends here
            // with null.
            return null;
        } finally {
            close(in);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0–255 and written as two hex digits, giving 32 characters
                // for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Falls back to the decimal hashCode of the text, which still names a file but is not
            // 32 hex digits.
            return String.valueOf(text.hashCode());
        }
    }

    static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
