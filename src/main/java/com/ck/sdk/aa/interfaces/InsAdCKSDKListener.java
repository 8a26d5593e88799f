/*
 * Callbacks through which an interstitial ad reports its load result, display, click and close.
 */
package com.ck.sdk.aa.interfaces;

/**
 * 插屏广告回调
 */
public interface InsAdCKSDKListener {
    void onShowAd();

    void onLoadSuccess();

    void onLoadFail(String errMeg);

    void onCloseAd();

    void onClickAd();
}
