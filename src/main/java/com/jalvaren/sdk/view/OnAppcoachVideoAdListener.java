/*
 * Reports a video ad's playback progress as its total and current time.
 */
package com.jalvaren.sdk.view;

/**
 * Listener for the playback progress of a video ad.
 */
public interface OnAppcoachVideoAdListener {

    void onVideoPlayCallback(int totalTime, int currentTime);
}
