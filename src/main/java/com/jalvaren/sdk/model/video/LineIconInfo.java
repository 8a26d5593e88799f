/*
 * Serializable holder for one icon of a VAST answer, filled field by field through setters and
 * carried in the icon list of its VideoAd.
 */
package com.jalvaren.sdk.model.video;

import java.io.Serializable;

/**
 * One VAST Icon: its program (appicon, ...), offset (start or complete), resource and click addresses.
 */
public class LineIconInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Width and height, stored as the answer gives them, with no check or scaling.
     */
    private int width;
    private int height;
    /**
     * Position of the icon, stored unchanged and set through setXPosition and setYPosition.
     */
    private int xPosition;
    private int yPosition;
    private String program;
    private String offset;
    /**
     * The resource kind and its creative (MIME) type describe what resourceUrl points to.
     */
    private String resourceType;
    private String resourceCreativeType;
    private String resourceUrl;
    /**
     * The address to open on a click, kept apart from clickTrackingUrl, which is the address the
     * click is reported to.
     */
    private String clickThroughUrl;
    private String clickTrackingId;
    private String clickTrackingUrl;
    /**
     * Address reported when the icon is viewed.
     */
    private String iconVieweTracking;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public void setYPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceCreativeType(String resourceCreativeType) {
        this.resourceCreativeType = resourceCreativeType;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public void setClickTrackingId(String clickTrackingId) {
        this.clickTrackingId = clickTrackingId;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    public String getIconVieweTracking() {
        return iconVieweTracking;
    }

    public void setIconVieweTracking(String iconVieweTracking) {
        this.iconVieweTracking = iconVieweTracking;
    }
}
