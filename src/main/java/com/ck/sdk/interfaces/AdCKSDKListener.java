/*
 * Receiver of ad adapter results; CKAdAdapter relays each onCk method to the matching method here.
 */
package com.ck.sdk.interfaces;

/**
 * 广告适配器的回调
 */
public interface AdCKSDKListener {
    void onShowAd();

    void onLoadSuccess();

    void onLoadFail(String errMsg);

    void onClick();

    void onCloseAd();
}
