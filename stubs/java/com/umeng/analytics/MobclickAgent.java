/*
 * Stand-in for the Umeng analytics SDK (an outside service that is not rebuilt): it logs what it
 * is told.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static class UMAnalyticsConfig {
        final Context context;
        final String appKey;
        final String channelId;

        public UMAnalyticsConfig(Context context, String appKey, String channelId) {
            this.context = context;
            this.appKey = appKey;
            this.channelId = channelId;
        }
    }

    /**
     * Only writes a log line, whereas Umeng's startWithConfigure starts session tracking for the
     * app key and channel.
     */
    public static void startWithConfigure(UMAnalyticsConfig config) {
        Log.i(TAG, "start appkey=" + config.appKey + " channel=" + config.channelId);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }
}
