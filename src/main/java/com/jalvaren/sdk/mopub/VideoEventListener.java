/*
 * Callbacks a rewarded video ad raises as it loads, fails, is clicked, finishes and closes.
 */
package com.jalvaren.sdk.mopub;

/**
 * Events of a rewarded video ad, reported to the host app.
 */
public interface VideoEventListener {

    void onAdSuccess();

    void onAdUnavailable(int errorCode);

    void onAdClicked();

    void onAdCompleted(boolean completed);

    void onAdClose();
}
