/*
 * Sends tracking reports as GET requests through a DefaultTrackingExecutor. Callers fill a base
 * entry plus an event entry and/or a config entry through the lazy getters or the setters, then
 * call sendAll, sendEntry or sendExtra. Each send joins the entries' toString forms with commas
 * into the refer value and adds endpoint, path, source and the default locale's language. It then
 * clears the entries it sent but keeps the base entry. Nothing is sent until setEnabled(true). The
 * executor reports back through one shared callback, which stores the last response code and
 * passes it to the result listener.
 */
package com.galsario.remote.tracking;

import com.galsario.remote.tracking.executor.DefaultTrackingExecutor;
import com.galsario.remote.tracking.executor.TrackingExecutor;
import com.galsario.remote.tracking.executor.TrackingRequest;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class Tracker {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Tracking");

    private static Tracker instance = null;

    private boolean enabled;
    private URI endpoint;
    private String path;
    private String source;
    private String urlText;

    private TrackingInfo baseEntry;
    private TrackingConfig extraEntry;
    private TrackingEvent entry;

    private int responseCode;

    /**
     * If the response is null or getCode fails, the stack trace is printed and the listener gets
     * the previous code, which is 0 before any result.
     */
    private TrackingExecutor.Callback callback = new TrackingExecutor.Callback() {
        @Override
        public boolean onResult(TrackingExecutor.Result result, String message, TrackingExecutor.Response response) {
            LOG.trace("Result:{}, message:<{}>, response:{}", result, message, response);
            // Parse result;
            try {
                responseCode = response.getCode();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (resultListener != null) {
                resultListener.onResult(responseCode);
            }
            return false;
        }
    };

    public interface ResultListener {
        void onResult(int responseCode);
    }

    private ResultListener resultListener;

    private final TrackingExecutor executor = new DefaultTrackingExecutor();

    /**
     * A fixed endpoint and the path survey are the defaults; setUrl or setEndpoint replaces the
     * endpoint.
     */
    public Tracker() {
        try {
            endpoint = new URI("https://tracking.example");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        path = "survey";
    }

    /**
     * The instance returned here is separate from any Tracker built with new, such as the one
     * TrackingManager creates.
     */
    public static synchronized Tracker getInstance() {
        if (instance == null)
            instance = new Tracker();
        return instance;
    }

    public synchronized TrackingEvent getEntry() {
        if (entry == null) {
            entry = new TrackingEvent();
        }
        return entry;
    }

    public synchronized TrackingInfo getBaseEntry() {
        if (baseEntry == null) {
            baseEntry = new TrackingInfo();
        }
        return baseEntry;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public synchronized TrackingConfig getExtraEntry() {
        if (extraEntry == null) {
            extraEntry = new TrackingConfig();
        }
        return extraEntry;
    }

    public void setUrl(String text) {
        this.urlText = text;
        try {
            // On a malformed URI the stack trace is printed; urlText keeps the new text, but
            // endpoint keeps its previous value.
            this.endpoint = new URI(urlText);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public void setAuthentication(boolean enable, String username, String password) {
        if (executor == null) {
            return;
        }
        // A null username passes null authentication to the executor, and a null password becomes
        // an empty char array.
        PasswordAuthentication auth = null;
        if (username != null) {
            auth = new PasswordAuthentication(username, (password == null)? new char[0]: password.toCharArray());
        }
        executor.setAuthentication(enable,auth);
    }

    public synchronized void setEntry(TrackingEvent entry) {
        this.entry = entry;
    }

    public synchronized void setExtraEntry(TrackingConfig extraEntry) {
        this.extraEntry = extraEntry;
    }

    public void setEndpoint(URI uri) {
        endpoint = uri;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public synchronized void sendAll() {
        LOG.trace("");
        if (!enabled) {
            LOG.trace("Disabled");
            return;
        }

        // Needs the base entry plus at least one of the event entry or the config entry.
        if (baseEntry == null || (entry == null && extraEntry == null))  {
            LOG.trace("No header entry");
            return;
        }

        try {
            String refer = baseEntry.toString();
            if (entry != null) {
                // For example, base a, event b and config c give refer a,b,c; with no event entry
                // it is a,c.
                refer += "," + entry.toString();
            }
            if (extraEntry != null) {
                refer += "," + extraEntry.toString();
            }

            TrackingRequest params = new TrackingRequest();
            params.setUri(endpoint);
            params.setPath(path);
            params.setSource(source);
            params.setMethod(TrackingRequest.Method.GET);
            params.setLanguage(Locale.getDefault().getLanguage());
            params.setRefer(refer);
            LOG.trace("Refer:{}", refer);

            // Any throwable from building or starting the request is logged as a warning and not
            // rethrown.
            executor.execute(params, callback);
        } catch (Throwable t) {
            LOG.warn("Invalid argument:\n", t);
        }

        // Cleared even when sending failed, so a failed report is not sent again by the next call.
        entry = null;
        extraEntry = null;
    }

    public synchronized void sendEntry() {
        LOG.trace("");
        if (!enabled) {
            LOG.trace("Disabled");
            return;
        }

        // Needs the event entry; the config entry is left in place for a later sendExtra or
        // sendAll.
        if (baseEntry == null || entry == null)  {
            LOG.trace("No header entry");
            return;
        }

        try {
            String refer = baseEntry.toString();
            if (entry != null) {
                refer += "," + entry.toString();
            }

            TrackingRequest params = new TrackingRequest();
            params.setUri(endpoint);
            params.setPath(path);
            params.setSource(source);
            params.setMethod(TrackingRequest.Method.GET);
            params.setLanguage(Locale.getDefault().getLanguage());
            params.setRefer(refer);
            LOG.trace("Refer:{}", refer);

            executor.execute(params, callback);
        } catch (Throwable t) {
            LOG.warn("Invalid argument:\n", t);
        }

        entry = null;
    }

    public synchronized void sendExtra() {
        LOG.trace("");
        if (!enabled) {
            LOG.trace("Disabled");
            return;
        }

        // Needs the config entry; the event entry is left in place.
        if (baseEntry == null || extraEntry == null)  {
            LOG.trace("No header entry");
            return;
        }

        try {
            String refer = baseEntry.toString();
            if (extraEntry != null) {
                refer += "," + extraEntry.toString();
            }

            TrackingRequest params = new TrackingRequest();
            params.setUri(endpoint);
            params.setPath(path);
            params.setSource(source);
            params.setMethod(TrackingRequest.Method.GET);
            params.setLanguage(Locale.getDefault().getLanguage());
            params.setRefer(refer);
            LOG.trace("Refer:{}", refer);

            executor.execute(params, callback);
        } catch (Throwable t) {
            LOG.warn("Invalid argument:\n", t);
        }

        extraEntry = null;
    }

    /**
     * Calls executor.cancel() before dropping both entries; clearEntry and clearExtra also call
     * executor.cancel(), even though each drops only one entry.
     */
    public synchronized void resetEntries() {
        LOG.trace("");
        if (executor != null) {
            executor.cancel();
        }
        entry = null;
        extraEntry = null;
    }

    public synchronized void clearEntry() {
        LOG.trace("");
        if (executor != null) {
            executor.cancel();
        }
        entry = null;
    }

    public synchronized void clearExtra() {
        LOG.trace("");
        if (executor != null) {
            executor.cancel();
        }
        extraEntry = null;
    }
}
