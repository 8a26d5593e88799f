/*
 * Holds the chosen storage kind and builds the SDK folders jalvaren/video, jalvaren/image and
 * jalvaren/offer under the external storage root. Each getter makes its folder when missing and
 * returns the absolute path whether or not mkdirs succeeded.
 */
package com.jalvaren.sdk.utils;

import android.os.Environment;

import java.io.File;

/**
 * Where the SDK keeps its files: one folder on the external storage with a folder each for
 * videos, image answers and the offer log.
 */
public final class StorageConfig {

    /**
     * The kinds of storage the SDK knows. The views compare ordinals: a kind below MOJI plays
     * videos in their own activity, MOJI in a dialog.
     */
    public enum StorageType {
        SDCARD, MOJI
    }

    /**
     * Mutable and shared by the whole process; SDCARD has ordinal 0 and MOJI 1.
     */
    public static StorageType defaultStorage = StorageType.SDCARD;

    /**
     * Its methods are static, so they also work when called on the class directly.
     */
    public static StoragePaths storagePaths = new StoragePaths();

    private StorageConfig() {
    }

    public static class StoragePaths {

        public static String getVideoDir() {
            return dir("video");
        }

        public static String getImageDir() {
            return dir("image");
        }

        public static String getOfferDir() {
            return dir("offer");
        }

        // Made on first use.
        private static String dir(String name) {
            File dir = new File(new File(Environment.getExternalStorageDirectory(), "jalvaren"), name);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        }
    }
}
