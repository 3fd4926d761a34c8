/*
 * Process-wide holder for the HTTP client used for tracking and for a lazily created Tracker.
 * setService must be called before getService, which otherwise throws IllegalStateException. reset
 * clears both and the static instance, so the next getInstance returns a fresh manager while
 * earlier references keep an emptied object.
 */
package com.galsario.remote.tracking;

import com.galsario.http.HttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal tracking manager.
 */
public class TrackingManager {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Tracking");

    static {
        // Logged once, when the class is first initialized.
        LOG.info("Kibana tracking version r:{}-{}", TrackingBuildConfig.VERSION_NAME, TrackingBuildConfig.VERSION_CODE);
    }

    private static TrackingManager instance;
    private HttpClient service;
    private volatile Tracker tracker;

    private TrackingManager() {

    }

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            // Created lazily under the lock; after reset, the next call makes a new Tracker.
            tracker = new Tracker();
        }
        return tracker;
    }

    public synchronized HttpClient getService() {
        if (this.service == null) {
            throw new IllegalStateException("service is null, please call setHttpService first");
        }
        return service;
    }

    public synchronized void reset() {
        service = null;
        tracker = null;
        instance = null;
    }

    /**
     * Set a service for tracking.
     */
    public synchronized TrackingManager setService(HttpClient service) {
        if (service == null) {
            throw new IllegalArgumentException("service is null");
        }
        this.service = service;
        return this;
    }
}
