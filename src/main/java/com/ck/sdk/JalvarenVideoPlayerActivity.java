/*
 * Plays the video in the Jalvaren player base class and registers itself as its listener in
 * onCreate. Appeared, click and close events are forwarded as onCkShowAd, onCkClick and
 * onCkCloseAd to JalvarenVideoAdSDK.getInstance(), and skipped when that is null. hasClose keeps
 * the close forward to at most one per activity instance; the other events only log.
 */
package com.ck.sdk;

import android.os.Bundle;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.view.AbsAdView;
import com.jalvaren.sdk.view.VideoPlayerActivity;
import com.ck.sdk.utils.LogUtil;

/**
 * Player screen that forwards Jalvaren events to the current JalvarenVideoAdSDK instance.
 */
public class JalvarenVideoPlayerActivity extends VideoPlayerActivity implements OnAppcoachAdListener {

    private static final String TAG = JalvarenVideoPlayerActivity.class.getSimpleName();

    private boolean hasClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registered right after the base setup, so events from this playback reach the overrides
        // below.
        registerOnAppcoachAdListener(this);
        hasClose = false;
    }

    @Override
    public void onAdLoaded(AbsAdView adView) {

        LogUtil.iT(TAG, "onAdLoaded");
    }


    @Override
    public void onAdFailure(AbsAdView adView, int errorCode) {
        LogUtil.iT(TAG, "onAdFailure");

    }


    @Override
    public void onAdError(AbsAdView adView) {

        LogUtil.iT(TAG, "onAdError");
    }


    @Override
    public void onAdCompleted(AbsAdView adView) {

        LogUtil.iT(TAG, "onAdCompleted");
    }

    @Override
    public void onAdClose(AbsAdView adView) {
        LogUtil.iT(TAG, "onAdClose");
        // A repeated close event on the same activity does not notify the adapter a second time.
        if (!hasClose) {
            hasClose = true;
            if (JalvarenVideoAdSDK.getInstance() != null) {
                JalvarenVideoAdSDK.getInstance().onCkCloseAd();
            }
        }
    }


    @Override
    public void onAdClick(AbsAdView adView) {
        if (JalvarenVideoAdSDK.getInstance() != null) {
            JalvarenVideoAdSDK.getInstance().onCkClick();
        }

        LogUtil.iT(TAG, "onAdClick");
    }


    @Override
    public void onAdAppeared(AbsAdView adView) {

        LogUtil.iT(TAG, "onAdAppeared");
        if (JalvarenVideoAdSDK.getInstance() != null) {
            JalvarenVideoAdSDK.getInstance().onCkShowAd();
        }

    }


    @Override
    public void onDisappear(AbsAdView adView) {
    }

}
