/*
 * One VAST tracking event and its address, with a reported flag so that each event's address can
 * be marked once it has been called.
 */
package com.jalvaren.sdk.model.video;

import java.io.Serializable;

/**
 * One VAST Tracking element: the event (start, firstQuartile, ...) and the address to call.
 */
public class LineTrackingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String event;
    private String url;
    /**
     * Starts false and changes only through setReported.
     */
    private boolean reported;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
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
