/*
 * Loads images by url on a three-thread pool, with two cache levels: decoded bitmaps in an
 * LruCache keyed by tag and url, and downloaded files in an images folder named by the url's MD5.
 * A load checks memory first. On a miss a worker reads or downloads the file, decodes it at a
 * reduced size and stores the bitmap. Every result, hit or miss, is posted to the main thread, so
 * a callback never runs inside load itself. The first getInstance call fixes the folder, and later
 * contexts are ignored.
 */
package com.jalvaren.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads ad images from the network on background threads, keeps the files in the app's cache
 * folder and the decoded bitmaps in memory, and hands the result to the callback on the main
 * thread.
 */
public final class ImageLoader {

    public interface ImageLoadCallback {
        void onSuccess(String url, Bitmap bitmap);

        void onFailure(String url);
    }

    private static ImageLoader instance;

    private final File diskDir;

    /**
     * Entries are sized by their byte count, so the 8 * 1024 * 1024 limit is bytes. Least recently
     * used bitmaps are dropped once the total exceeds it.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        // Takes the application context's cache folder, so the singleton keeps no activity.
        diskDir = new File(context.getApplicationContext().getCacheDir(), "images");
        diskDir.mkdirs();
    }

    public synchronized static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /** Keeps the image in memory and on disk. A width or height of 0 or less means full size. */
    public void load(String url, int width, int height, ImageLoadCallback callback) {
        load(url, null, width, height, true, true, callback);
    }

    public void load(String url, int width, int height, boolean memoryCache, boolean diskCache, ImageLoadCallback callback) {
        load(url, null, width, height, memoryCache, diskCache, callback);
    }

    /**
     * @param tag         keeps a variant (such as "thumb") apart from other sizes in memory
     * @param memoryCache keep the decoded bitmap in memory
     * @param diskCache   keep the downloaded file after decoding
     */
    public void load(final String url, String tag, final int width, final int height, final boolean memoryCache,
                     final boolean diskCache, final ImageLoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            deliver(url, null, callback);
            return;
        }
        // With tag thumb the key is thumb: followed by the url. A thumbnail and a full-size copy
        // of one url are therefore separate memory entries, while both share one disk file.
        final String key = key(url, tag);
        Bitmap cached = memory.get(key);
        // A recycled bitmap can no longer be drawn, so it counts as a miss and is loaded again.
        if (cached != null && !cached.isRecycled()) {
            deliver(url, cached, callback);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = diskFile(url);
                // Only a missing file is downloaded; an existing one is reused even when it was
                // decoded at another size before.
                if (!file.exists()) {
                    download(url, file);
                }
                // A failed download leaves no file, so bitmap stays null and the callback receives
                // onFailure.
                Bitmap bitmap = file.exists() ? decode(file, width, height) : null;
                // Without disk caching the file is removed after decoding, so the next load of
                // this url downloads again.
                if (!diskCache) {
                    file.delete();
                }
                if (bitmap != null && memoryCache) {
                    memory.put(key, bitmap);
                }
                deliver(url, bitmap, callback);
            }
        });
    }

    /** Whether the image is in memory (under tag) or its file is on disk. */
    public boolean isCached(String url, String tag) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Bitmap bitmap = memory.get(key(url, tag));
        // The disk check ignores width, height and tag, so true here does not mean load will skip
        // decoding.
        return (bitmap != null && !bitmap.isRecycled()) || diskFile(url).exists();
    }

    /** Drops the image's bitmap from memory and frees it; the file stays on disk. */
    public void recycle(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Only the untagged entry is removed; bitmaps kept under a tag stay in memory.
        Bitmap bitmap = memory.remove(key(url, null));
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private static String key(String url, String tag) {
        return tag == null ? url : tag + ":" + url;
    }

    private File diskFile(String url) {
        return new File(diskDir, FileUtils.md5(url));
    }

    private void deliver(final String url, final Bitmap bitmap, final ImageLoadCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    callback.onSuccess(url, bitmap);
                } else {
                    callback.onFailure(url);
                }
            }
        });
    }

    // Downloads to a temporary file first, so a broken download never looks cached.
    private static void download(String url, File file) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File temp = new File(file.getPath() + ".tmp");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            // A non-200 answer returns before anything is written. The finally block still closes
            // and disconnects, and no file is made.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogPrinter.w("Appcoach", "image " + url + " answered " + connection.getResponseCode());
                return;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            // When renameTo fails, the temp file is removed below, so the caller finds no file and
            // reports failure.
            temp.renameTo(file);
        } catch (Exception e) {
            LogPrinter.w("Appcoach", "image " + url + " failed", e);
        } finally {
            FileUtils.close(out);
            FileUtils.close(in);
            // After a successful rename the temp path no longer exists, so this delete only clears
            // partial downloads.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Decodes at the smallest power-of-two reduction that still covers width x height.
    private static Bitmap decode(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are decoded.
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        if (width > 0 && height > 0) {
            // Example: a 1000x800 file asked for at 200x150 doubles sample to 2 (500x400), then 4
            // (250x200). It stops before 8 because 125 < 200, so the image decodes at 250x200.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
