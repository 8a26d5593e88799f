/*
 * Stand-in for the Mobvista ad SDK (an ad service, not rebuilt): one native ad as MvNativeHandler
 * builds it.
 */
package com.mobvista.msdk.out;

import java.io.Serializable;

public class Campaign implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String appName;
    private final String appDesc;
    private final String iconUrl;
    private final String imageUrl;
    private final String adCall;
    private final double rating;

    Campaign(String appName, String appDesc, String iconUrl, String imageUrl, String adCall, double rating) {
        this.appName = appName;
        this.appDesc = appDesc;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.adCall = adCall;
        this.rating = rating;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAdCall() {
        return adCall;
    }

    public double getRating() {
        return rating;
    }
}
