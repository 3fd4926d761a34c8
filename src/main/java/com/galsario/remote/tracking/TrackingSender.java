package com.galsario.remote.tracking;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands entries to the shared tracker on one background thread, in the order they were given, so
 * callers on the main thread never wait for the tracker's lock or the network.
 */
public class TrackingSender {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ST-Tracking");
        // Never keeps the process alive.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A TrackingConfig goes as the extra entry, a TrackingEvent as the entry, each after the base
     * entry. Anything else is not sent.
     */
    public void send(final TrackingInfo info) {
        EXECUTOR.execute(() -> {
            Tracker tracker = TrackingManager.getInstance().getTracker();
            if (info instanceof TrackingConfig) {
                tracker.setExtraEntry((TrackingConfig) info);
                tracker.sendExtra();
            } else if (info instanceof TrackingEvent) {
                tracker.setEntry((TrackingEvent) info);
                tracker.sendEntry();
            }
        });
    }
}
