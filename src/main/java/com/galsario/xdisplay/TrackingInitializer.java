package com.galsario.xdisplay;

import com.galsario.remote.tracking.TrackingConfig;
import com.galsario.remote.tracking.TrackingSender;

/**
 * Reports the device's configuration once the main screen is up, after the base entry that
 * AppContext set.
 */
public class TrackingInitializer {

    public static void initialize(TrackingConfig config) {
        new TrackingSender().send(config);
    }
}
