/*
 * Bound service that places one clickable overlay view over other apps and keeps it hidden until
 * showFloat is called. Clients bind, get the service through FloatViewServiceBinder and toggle
 * visibility. A tap asks VAAImpl to show the rewarded video for a fixed position. The overlay is
 * added once in onCreate and removed in onDestroy, so showFloat and hideFloat only change
 * visibility.
 */
package com.ck.sdk.aa.floatview.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ck.sdk.aa.floatview.plugin.VAAImpl;
import com.ck.sdk.aa.floatview.utils.ResourceUtils;
import com.ck.sdk.utils.LogUtil;

/**
 * 视频悬浮按钮服务：点击浮标播放激励视频（位置 4，看完发放奖励）
 */
public class FloatViewService extends Service {
    private static final String TAG = "FloatViewService";
    /** 激励视频的位置 */
    private static final int REWARD_POSITION = 4;
    private WindowManager mWindowManager;
    private View mFloatView;
    private final IBinder mBinder = new FloatViewServiceBinder();

    /**
     * Local binder that returns the service object itself, so it works only for clients in the
     * same process.
     */
    public class FloatViewServiceBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the window underneath while the button still
        // takes taps.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        // Starts at the left edge a quarter of the way down: on a 1920-pixel-high display, y is
        // 480.
        params.y = mWindowManager.getDefaultDisplay().getHeight() / 4;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The layout is looked up by name; if the resource is absent, the id is 0 and inflating it
        // throws.
        mFloatView = LayoutInflater.from(this).inflate(ResourceUtils.getLayoutId(this, "video_widget_float_view"), null);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.iT(TAG, "点击视频浮标");
                VAAImpl.getInstance().showVideo(REWARD_POSITION);
            }
        });
        mWindowManager.addView(mFloatView, params);
        // The view is added first and hidden straight away, so it already exists when showFloat is
        // first called.
        hideFloat();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void showFloat() {
        mFloatView.setVisibility(View.VISIBLE);
    }

    public void hideFloat() {
        mFloatView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        try {
            mWindowManager.removeView(mFloatView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
