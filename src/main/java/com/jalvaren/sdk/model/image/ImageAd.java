/*
 * Plain data holder for one image ad, with public fields set directly by whoever builds it.
 */
package com.jalvaren.sdk.model.image;

import com.jalvaren.sdk.model.AbsAdModel;

/**
 * One image ad. ImageAdParser fills it from the ad server's JSON; the video player builds one
 * from a VAST icon for its start and end cards.
 */
public class ImageAd extends AbsAdModel {

    private static final long serialVersionUID = 1L;

    /**
     * Every field starts at Java's default (null, 0 or false) until a builder sets it.
     */
    public String tid;
    public int width;
    public int height;
    public int slotid;
    public String packageName;
    public float price;
    public String name;
    public String platform;
    public String clickUrl;
    public String imageUrl;
    public int actionType;
    public String description;
    public String iconUrl;
    public String trackingUrl;
    public float rating;
    public String videoClickUrl;
    public String impTrackingUrl;
    /** Set once the impression has been reported. */
    public boolean reported;
}
