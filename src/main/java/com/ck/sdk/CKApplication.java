/*
 * Starts the SDK when the process starts. onCreate first has CKSDK read its parameters, then
 * registers lifecycle callbacks so that every created activity is passed to CKSDK.onCreate. Only
 * the created event is forwarded; the other activity events are left empty.
 */
package com.ck.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 清单中的 Application：在 GameActivity 读取之前初始化 CKSDK，并让它看到 Activity。
 */
public class CKApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // init must come before the callbacks are registered, because it clears the stored
        // activity that CKSDK.onCreate checks to decide whether to set up plugins.
        CKSDK.getInstance().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                CKSDK.getInstance().onCreate(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
