/*
 * Adds the device's brand and model to the base tracking fields, set through chained setters that
 * return this.
 */
package com.galsario.remote.tracking;

/**
 * The device's configuration, sent as the tracker's extra entry.
 */
public class TrackingConfig extends TrackingInfo {

    private String brand;
    private String model;

    public TrackingConfig setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public TrackingConfig setModel(String model) {
        this.model = model;
        return this;
    }

    @Override
    public String toString() {
        // Only brand, model and the inherited type go into the text; appId, osVersion and uuid are
        // left out.
        return "brand=" + brand + ",model=" + model + ",type=" + type;
    }
}
