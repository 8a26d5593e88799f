/*
 * Holds the parsed ads of one VAST answer with its raw text, an error flag and message, and the
 * moment the object was created. Callers add ads one at a time and read them back from the same
 * list.
 */
package com.jalvaren.sdk.model.video;

import com.jalvaren.sdk.model.AbsAdModel;

import java.util.ArrayList;

/**
 * The video ads of one VAST answer, with its raw text and the time it was built.
 */
public class VideoAds extends AbsAdModel {

    private static final long serialVersionUID = 1L;

    public String originalData;

    private final long constructTime;

    private boolean adError;

    private String adErrorMessage;

    /**
     * getVideoAd returns this list itself, so changes made through it show here.
     */
    private ArrayList<VideoAd> videoAds = new ArrayList<VideoAd>();

    public VideoAds() {
        constructTime = System.currentTimeMillis();
    }

    public long getCoustructTime() {
        return constructTime;
    }

    public boolean isAdError() {
        return adError;
    }

    public void setAdError(boolean adError) {
        this.adError = adError;
    }

    public void setAdErrorMessage(String adErrorMessage) {
        this.adErrorMessage = adErrorMessage;
    }

    /** Adds one ad. */
    public void setVideoAd(VideoAd ad) {
        videoAds.add(ad);
    }

    public ArrayList<VideoAd> getVideoAd() {
        return videoAds;
    }
}
