/*
 * Turns a TrackingRequest into an HttpRequest with source, language and refer as params, adds
 * Basic authorization when it is enabled, and enqueues the call. Calls in flight are kept in a
 * list so that cancel can stop them, and each callback removes its own call. A 2xx code maps to
 * SUCCESS and any other code to FAILURE; a transport failure reports FAILURE with a null Response.
 */
package com.galsario.remote.tracking.executor;

import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.remote.tracking.TrackingManager;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Credentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each request through the HttpClient that TrackingManager holds, as GET
 * endpoint/path?source=..&language=..&refer=..
 */
public class DefaultTrackingExecutor implements TrackingExecutor {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Tracking");

    /**
     * A copy-on-write list lets callbacks on worker threads remove calls while cancel iterates
     * over them.
     */
    private final List<HttpCall> calls = new CopyOnWriteArrayList<>();
    private volatile boolean authEnabled;
    private volatile PasswordAuthentication auth;

    /**
     * Throws IllegalStateException when TrackingManager has no service yet.
     */
    @Override
    public void execute(TrackingRequest request, final Callback callback) {
        String base = request.getUri().toString();
        String url = (base.endsWith("/") ? base : base + "/") + request.getPath();
        // The method is mapped by name; TrackingRequest.Method has only GET, so buildUrl puts the
        // params in the query string.
        HttpRequest httpRequest = new HttpRequest(HttpRequest.Method.valueOf(request.getMethod().name()), url)
            .addParam("source", request.getSource())
            .addParam("language", request.getLanguage())
            .addParam("refer", request.getRefer())
            .setTag("tracking");
        // Read once into a local so the null check and the header use the same value, even if
        // setAuthentication runs in the meantime.
        PasswordAuthentication credentials = auth;
        if (authEnabled && credentials != null) {
            httpRequest.addHeader("Authorization",
                Credentials.basic(credentials.getUserName(), new String(credentials.getPassword())));
        }
        final HttpCall call = TrackingManager.getInstance().getService().newCall(httpRequest);
        calls.add(call);
        call.enqueue(new com.galsario.http.base.Callback() {
            @Override
            public void onResponse(HttpCall httpCall, HttpResponse httpResponse) {
                calls.remove(call);
                int code = httpResponse.getCode();
                // Example: 204 gives SUCCESS, while 302 or 500 gives FAILURE.
                Result result = code >= 200 && code < 300 ? Result.SUCCESS : Result.FAILURE;
                callback.onResult(result, httpResponse.getMessage(), new Response(code, httpResponse.getBody()));
            }

            @Override
            public void onFailure(HttpCall httpCall, IOException e) {
                calls.remove(call);
                LOG.warn("Tracking request to {} failed: {}", url, e.toString());
                callback.onResult(Result.FAILURE, e.toString(), null);
            }
        });
    }

    @Override
    public void cancel() {
        for (HttpCall call : calls) {
            call.cancel();
        }
        // Clearing after the loop drops every entry; a later remove by a callback finds nothing
        // and has no effect.
        calls.clear();
    }

    @Override
    public void setAuthentication(boolean enable, PasswordAuthentication auth) {
        this.authEnabled = enable;
        this.auth = auth;
    }
}
