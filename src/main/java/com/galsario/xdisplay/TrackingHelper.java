/*
 * Sends a non-null tracking event; a failed validation is only logged as a warning, and the event
 * is still sent.
 */
package com.galsario.xdisplay;

import androidx.annotation.Nullable;

import com.galsario.remote.tracking.TrackingInfo;
import com.galsario.remote.tracking.TrackingSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingHelper {

    private static final Logger log = LoggerFactory.getLogger("ST-Tracking");

    public static void report(@Nullable TrackingInfo event) {
        if (event == null) {
            return;
        }
        try {
            event.validate();
        } catch (IllegalArgumentException e) {
            log.warn("Tracking IllegalArgumentException:\n", e);
        }
        (new TrackingSender()).send(event);
    }
}
