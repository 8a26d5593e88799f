/*
 * Serializable record of one VAST ad, filled through setters as VastParser reads the answer. It
 * holds lists of impression, tracking and icon entries; these start empty and grow through the set
 * methods, which append rather than replace. getPlayAddress chooses between the downloaded file at
 * savePath and the remote videoUrl on every call, so playback uses the local copy as soon as that
 * file exists.
 */
package com.jalvaren.sdk.model.video;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One VAST ad, as VastParser reads it; savePath is where its video is downloaded.
 */
public class VideoAd implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Position of this ad among the ads of one answer, as the answer numbers them.
     */
    private int adSequence;
    private String adId;
    /**
     * Version and name of the ad system that served the ad, stored as text.
     */
    private String adSystemVersion;
    private String adSystemName;
    private String adTitle;
    private String description;
    /**
     * Attributes of the creative: its id, API framework, ad id and sequence, stored as read.
     */
    private String creativeId;
    private String creativeApiFramework;
    private String creativeAdID;
    private int creativeSequence;
    /**
     * Skip offset from the answer, read together with offsetPercentType, which says whether the
     * number is a percentage of the video rather than a time.
     */
    private int skipOffset;
    private boolean offsetPercentType;
    private int duration;
    /**
     * Attributes of the chosen media file: id, API framework, height, width, MIME type and
     * delivery method.
     */
    private String videoId;
    private String videoApiFramework;
    private int videoHeight;
    private int videoWidth;
    private String videoType;
    private String videoDelivery;
    /**
     * Remote address of the video; getPlayAddress falls back to it when no downloaded file exists.
     */
    private String videoUrl;
    /**
     * The click-through, click-tracking and custom-click entries each keep their element id beside
     * their address.
     */
    private String videoClickThroughId;
    private String videoClickThroughUrl;
    private String videoClickTrackingId;
    private String videoClickTrackingUrl;
    private String videoCustomClickId;
    private String videoCustomClickUrl;
    private float appScore;
    private boolean endCard;
    private String transactionId;
    private String redirectedTo;
    /**
     * Setting this path alone changes nothing until a file exists there, because getPlayAddress
     * checks that the file exists.
     */
    private String savePath;

    public void setAdSequence(int adSequence) {
        this.adSequence = adSequence;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdSystemVersion(String adSystemVersion) {
        this.adSystemVersion = adSystemVersion;
    }

    public void setAdSystemName(String adSystemName) {
        this.adSystemName = adSystemName;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public void setCreativeApiFramework(String creativeApiFramework) {
        this.creativeApiFramework = creativeApiFramework;
    }

    public void setCreativeAdID(String creativeAdID) {
        this.creativeAdID = creativeAdID;
    }

    public void setCreativeSequence(int creativeSequence) {
        this.creativeSequence = creativeSequence;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setOffsetPercentType(boolean offsetPercentType) {
        this.offsetPercentType = offsetPercentType;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoApiFramework(String videoApiFramework) {
        this.videoApiFramework = videoApiFramework;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public void setVideoDelivery(String videoDelivery) {
        this.videoDelivery = videoDelivery;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoClickThroughId(String videoClickThroughId) {
        this.videoClickThroughId = videoClickThroughId;
    }

    public String getVideoClickThroughUrl() {
        return videoClickThroughUrl;
    }

    public void setVideoClickThroughUrl(String videoClickThroughUrl) {
        this.videoClickThroughUrl = videoClickThroughUrl;
    }

    public void setVideoClickTrackingId(String videoClickTrackingId) {
        this.videoClickTrackingId = videoClickTrackingId;
    }

    public String getVideoClickTrackingUrl() {
        return videoClickTrackingUrl;
    }

    public void setVideoClickTrackingUrl(String videoClickTrackingUrl) {
        this.videoClickTrackingUrl = videoClickTrackingUrl;
    }

    public void setVideoCustomClickId(String videoCustomClickId) {
        this.videoCustomClickId = videoCustomClickId;
    }

    public void setVideoCustomClickUrl(String videoCustomClickUrl) {
        this.videoCustomClickUrl = videoCustomClickUrl;
    }

    public float getAppScore() {
        return appScore;
    }

    public void setAppScore(float appScore) {
        this.appScore = appScore;
    }

    public boolean isEndCard() {
        return endCard;
    }

    public void setEndCard(boolean endCard) {
        this.endCard = endCard;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getRedirectedTo() {
        return redirectedTo;
    }

    public void setRedirectedTo(String redirectedTo) {
        this.redirectedTo = redirectedTo;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * Impression addresses, kept in the order the setter was called and never replaced.
     */
    private ArrayList<ImpressionInfo> impression = new ArrayList<ImpressionInfo>();

    private ArrayList<LineTrackingInfo> lineTracking = new ArrayList<LineTrackingInfo>();

    private ArrayList<LineIconInfo> lineIcon = new ArrayList<LineIconInfo>();

    /** Adds one impression address. */
    public void setImpression(ImpressionInfo info) {
        impression.add(info);
    }

    /**
     * Returns the list itself, not a copy, so marking entries as reported through it updates this
     * ad.
     */
    public ArrayList<ImpressionInfo> getImpression() {
        return impression;
    }

    /** Adds one tracking event. */
    public void setLineTracking(LineTrackingInfo info) {
        lineTracking.add(info);
    }

    /**
     * Also the live list; entries keep the order in which they were added, for example start
     * before firstQuartile if they were read in that order.
     */
    public ArrayList<LineTrackingInfo> getLineTracking() {
        return lineTracking;
    }

    /** Adds one icon. */
    public void setLineIcon(LineIconInfo info) {
        lineIcon.add(info);
    }

    /**
     * The live icon list; an ad without icons gives an empty list, not null.
     */
    public ArrayList<LineIconInfo> getLineIcon() {
        return lineIcon;
    }

    /**
     * The downloaded file when it is there, otherwise the video's address.
     */
    public String getPlayAddress() {
        // A null or empty savePath goes straight to videoUrl, and so does a set path whose file is
        // missing. For example, savePath "/cache/a.mp4" is returned only while that file exists;
        // otherwise the result is videoUrl, which may itself be null.
        if (!TextUtils.isEmpty(savePath) && new File(savePath).exists()) {
            return savePath;
        }
        return videoUrl;
    }

}
