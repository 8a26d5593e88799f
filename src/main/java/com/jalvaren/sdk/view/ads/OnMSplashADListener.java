/*
 * Callbacks a splash ad sends its host: tick, present, click, dismiss, no-ad.
 */
package com.jalvaren.sdk.view.ads;

public interface OnMSplashADListener {


    void onADTick(long l);

    void onADDismissed();

    void onADPresent();

    void onADClicked();

    void onNoAD(int code);
}
