/*
 * Base for ad adapters. Every load, show and close entry point is an empty default, and the onCk
 * methods relay results to one AdCKSDKListener. Reports made before a listener is set are dropped.
 */
package com.ck.sdk.adapter;

import android.view.ViewGroup;

import com.ck.sdk.interfaces.AdCKSDKListener;

import org.json.JSONObject;

/**
 * 所有广告适配器的基类：插件按需覆盖加载、展示方法，并通过 onCk* 把结果交给监听者。
 */
public abstract class CKAdAdapter {
    private AdCKSDKListener adListener;

    /**
     * Only one listener is kept; setting another replaces it.
     */
    public void setAdListener(AdCKSDKListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(int adType) {
    }

    public void loadAd(int adType, int position) {
    }

    public void showAd(int adType) {
    }

    public void loadAdBanner(ViewGroup container) {
    }

    public void closeAA(int adType, int position) {
    }

    /** 配置加载完成后在主线程调用 */
    public void asynAction(JSONObject data, int from) {
    }

    public void onCkLoadSuccess() {
        if (adListener != null) {
            adListener.onLoadSuccess();
        }
    }

    public void onCkLoadFail(String errMsg) {
        if (adListener != null) {
            adListener.onLoadFail(errMsg);
        }
    }

    public void onCkShowAd() {
        if (adListener != null) {
            adListener.onShowAd();
        }
    }

    public void onCkClick() {
        if (adListener != null) {
            adListener.onClick();
        }
    }

    public void onCkCloseAd() {
        if (adListener != null) {
            adListener.onCloseAd();
        }
    }
}
