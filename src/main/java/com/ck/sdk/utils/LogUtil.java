/*
 * Info-level log wrappers; iT logs any object through String.valueOf, so null appears as "null".
 */
package com.ck.sdk.utils;

import android.util.Log;

/**
 * CK SDK 日志
 */
public class LogUtil {

    public static void iT(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
