/*
 * Bound service that owns one FloatViewBanner, created in onCreate and destroyed in onDestroy.
 * Clients in the same process reach the service through its binder. Show, hide, position and
 * root-layout calls are passed straight to the banner.
 */
package com.ck.sdk.aa.floatview.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ck.sdk.aa.floatview.widget.FloatViewBanner;
import com.ck.sdk.utils.LogUtil;

/**
 * banner 悬浮窗服务：窗口为 FloatViewBanner
 */
public class FloatViewServiceBanner extends Service {
    private static final String TAG = "FloatViewServiceBanner";
    private FloatViewBanner mFloatView;
    private final IBinder mBinder = new FloatViewServiceBinder();

    public class FloatViewServiceBinder extends Binder {
        public FloatViewServiceBanner getService() {
            return FloatViewServiceBanner.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.iT(TAG, "onCreate");
        mFloatView = new FloatViewBanner(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Both getters expose views of the banner created in onCreate, so they must not be called
     * before the service is created.
     */
    public RelativeLayout getRooFloatView() {
        return mFloatView.getRooFloatView();
    }

    public ViewGroup getmFloatView() {
        return mFloatView;
    }

    public void showFloat() {
        mFloatView.show();
    }

    public void hideFloat() {
        mFloatView.hide();
    }

    /**
     * The position is given as fractions and passed unchanged to the banner together with the root
     * layout; the log records the requested values.
     */
    public void updateView(float percentX, float percentY, RelativeLayout root) {
        LogUtil.iT(TAG, "updateView x=" + percentX + " y=" + percentY);
        mFloatView.updateView(percentX, percentY, root);
    }

    @Override
    public void onDestroy() {
        // The banner is torn down before the service's own teardown.
        mFloatView.destroy();
        super.onDestroy();
    }
}
