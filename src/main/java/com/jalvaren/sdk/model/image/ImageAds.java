/*
 * Wraps the image ads of one answer; the list is created here and is never null, and
 * getImageAdList returns the list itself, so changes made through it change this object.
 */
package com.jalvaren.sdk.model.image;

import com.jalvaren.sdk.model.AbsAdModel;

import java.util.ArrayList;

/**
 * The image ads of one answer, with the answer's id and its raw JSON text.
 */
public class ImageAds extends AbsAdModel {

    private static final long serialVersionUID = 1L;

    public String adId;

    public String originalData;

    private ArrayList<ImageAd> imageAdList = new ArrayList<ImageAd>();

    public void addImageAd(ImageAd ad) {
        imageAdList.add(ad);
    }

    public ArrayList<ImageAd> getImageAdList() {
        return imageAdList;
    }
}
