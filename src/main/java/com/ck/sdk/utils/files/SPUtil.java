/*
 * Typed get and set on one private preferences file named by SP_NAME, so every key used by these
 * utilities shares one namespace.
 */
package com.ck.sdk.utils.files;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * CK SDK 的 SharedPreferences 存取
 */
public class SPUtil {
    public static final String SP_NAME = "ck_sdk";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get in
        // this process already sees the value.
        sp(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        // Like the other getters, this throws if the key holds a value of another type.
        return sp(context).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }
}
