/*
 * Callbacks an ad view uses to report its load result, user actions and visibility to the host
 * app; each passes the view, so one listener can serve several views.
 */
package com.jalvaren.sdk;

import com.jalvaren.sdk.view.AbsAdView;

/**
 * Events of an ad view, reported to the host app.
 */
public interface OnAppcoachAdListener {

    void onAdLoaded(AbsAdView adView);

    void onAdFailure(AbsAdView adView, int errorCode);

    void onAdError(AbsAdView adView);

    void onAdClick(AbsAdView adView);

    void onAdClose(AbsAdView adView);

    void onAdCompleted(AbsAdView adView);

    void onAdAppeared(AbsAdView adView);

    void onDisappear(AbsAdView adView);
}
