/*
 * Holds process-wide SDK state in one lazily created instance: the application, the first
 * activity, parameters read from assets and the pay plugin. The application calls init first, then
 * onCreate for each new activity; only the first activity creates the ad and pay plugins and
 * starts loading ad config. Plugins register ActivityCallbackAdapter objects, and each lifecycle
 * method here fans out to all of them in registration order.
 */
package com.ck.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.ck.sdk.utils.GetCfgParamUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * CK SDK 入口：保存上下文与 SDK 参数，并把游戏 Activity 的生命周期转给各插件注册的回调。
 */
public class CKSDK {
    private static final String TAG = "CKSDK";
    /** assets 中的 SDK 参数文件 */
    public static final String PARAMS_FILE = "ck_sdk_params.properties";
    private static CKSDK instance;

    private Application application;
    private Activity context;
    /**
     * Set by init and never null afterwards: a missing or unreadable file yields empty Properties,
     * so every lookup returns null.
     */
    private SDKParams sdkParams;
    private IPay payPlugin;
    private final List<ActivityCallbackAdapter> activityCallbacks = new ArrayList<ActivityCallbackAdapter>();

    private CKSDK() {
    }

    public static CKSDK getInstance() {
        if (instance == null) {
            instance = new CKSDK();
        }
        return instance;
    }

    /** 由 Application 调用：读取 assets 中的参数文件 */
    public void init(Application app) {
        this.application = app;
        this.context = null;
        // A repeated init drops adapters registered earlier and lets the next created activity set
        // up the plugins again.
        this.activityCallbacks.clear();
        Properties props = new Properties();
        try {
            InputStream in = app.getAssets().open(PARAMS_FILE);
            props.load(in);
            in.close();
        } catch (Exception e) {
            Log.d(TAG, "no sdk params: " + e);
        }
        this.sdkParams = new SDKParams(props);
    }

    /** 第一个 Activity 创建时调用：创建广告插件与支付插件，再加载广告配置交给广告插件 */
    public void onCreate(Activity activity) {
        // Later activities are ignored, so the plugins stay bound to the first activity.
        if (this.context == null) {
            this.context = activity;
            AAASDK adPlugin = new AAASDK(activity);
            this.payPlugin = new GooglePlayPay(activity);
            GetCfgParamUtil.getInstance().loadCfgParams(activity, adPlugin);
        }
    }

    public IPay getPayPlugin() {
        return payPlugin;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public Context getContext() {
        // Before the first activity is created, this falls back to the application.
        return context != null ? context : application;
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        // Null and an adapter already in the list are skipped, so each adapter is called once per
        // event.
        if (callback != null && !activityCallbacks.contains(callback)) {
            activityCallbacks.add(callback);
        }
    }

    private List<ActivityCallbackAdapter> callbacks() {
        // Iterating over a copy lets a callback register another adapter during an event without a
        // ConcurrentModificationException; the new one is called from the next event on.
        return new ArrayList<ActivityCallbackAdapter>(activityCallbacks);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityCallbackAdapter c : callbacks()) c.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ActivityCallbackAdapter c : callbacks()) c.onConfigurationChanged(newConfig);
    }

    public void onNewIntent(Intent intent) {
        for (ActivityCallbackAdapter c : callbacks()) c.onNewIntent(intent);
    }

    public void onStart() {
        for (ActivityCallbackAdapter c : callbacks()) c.onStart();
    }

    public void onRestart() {
        for (ActivityCallbackAdapter c : callbacks()) c.onRestart();
    }

    public void onResume() {
        for (ActivityCallbackAdapter c : callbacks()) c.onResume();
    }

    public void onPause() {
        for (ActivityCallbackAdapter c : callbacks()) c.onPause();
    }

    public void onStop() {
        for (ActivityCallbackAdapter c : callbacks()) c.onStop();
    }

    public void onDestroy() {
        for (ActivityCallbackAdapter c : callbacks()) c.onDestroy();
    }
}
