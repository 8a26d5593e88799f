/*
 * Stand-in for the Umeng game analytics SDK (an outside service that is not rebuilt): it logs what
 * it is told.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {
    private static final String TAG = "UMGameAgent";

    /**
     * Only logs, unlike Umeng's game agent, which sets up game analytics.
     */
    public static void init(Context context) {
        Log.i(TAG, "init " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }
}
