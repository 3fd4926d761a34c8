/*
 * Holds the fields of one session report, set through chained setters that return this so one
 * expression can fill them all. validate and toString cover only this class's fields, not the
 * appId, type, osVersion and uuid of TrackingInfo.
 */
package com.galsario.remote.tracking;

/**
 * The entry of one finished session. Its toString holds only its own fields; the tracker puts the
 * base entry in front.
 */
public class TrackingEvent extends TrackingInfo {

    private String brand;
    private String model;
    private int category;
    private int duration;
    private int source;
    /**
     * The int fields default to 0 when not set; a width or height of 0 fails validate.
     */
    private int videoWidth;
    private int videoHeight;
    private String codec;

    public TrackingEvent setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public TrackingEvent setModel(String model) {
        this.model = model;
        return this;
    }

    public TrackingEvent setCategory(int category) {
        this.category = category;
        return this;
    }

    /**
     * In seconds.
     */
    public TrackingEvent setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public TrackingEvent setSource(int source) {
        this.source = source;
        return this;
    }

    public TrackingEvent setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
        return this;
    }

    public TrackingEvent setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
        return this;
    }

    public TrackingEvent setCodec(String codec) {
        this.codec = codec;
        return this;
    }

    /**
     * A session that ended before any video came has no video size and fails here.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // require rejects a null or empty string with the message "name is empty".
        require("brand", brand);
        require("model", model);
        require("codec", codec);
        // A duration of 0 passes and only a negative one fails, while width and height must both
        // be positive. Example: duration 12 with video 0x0 throws "duration:12, video:0x0".
        if (duration < 0 || videoWidth <= 0 || videoHeight <= 0) {
            throw new IllegalArgumentException("duration:" + duration + ", video:" + videoWidth + "x" + videoHeight);
        }
    }

    @Override
    public String toString() {
        // The fields are joined as name=value pairs separated by commas, and unset strings are
        // written as null.
        return "brand=" + brand + ",model=" + model + ",category=" + category + ",duration=" + duration
            + ",source=" + source + ",videoWidth=" + videoWidth + ",videoHeight=" + videoHeight + ",codec=" + codec;
    }
}
