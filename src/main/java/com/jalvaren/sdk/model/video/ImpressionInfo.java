/*
 * One impression tracking address of a video ad, with a flag recording whether it has been
 * reported; it is serializable so it travels with its VideoAd.
 */
package com.jalvaren.sdk.model.video;

import java.io.Serializable;

public class ImpressionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String url;
    private boolean reported;

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }
}
