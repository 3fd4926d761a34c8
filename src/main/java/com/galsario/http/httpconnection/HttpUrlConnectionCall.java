/*
 * Runs an HttpRequest over HttpURLConnection with the timeouts, proxy choice and TLS settings of
 * an HttpConfig. execute and enqueue both go through call(), which opens a new connection, writes
 * a form body for POST and PUT, and reads the whole response before it disconnects. enqueue runs
 * call() on a shared thread pool and reports to the Callback on that thread. cancel sets a flag
 * that call() checks before it connects, and disconnects the connection stored at that moment.
 */
package com.galsario.http.httpconnection;

import com.galsario.http.HttpConfig;
import com.galsario.http.base.Callback;
import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.utils.HttpRequestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpCall on the platform's HttpURLConnection, for devices below API 21 where OkHttp 4 does not
 * run. As with OkHttpCall, each instance runs once.
 */
public class HttpUrlConnectionCall implements HttpCall {

    /**
     * A cached pool reuses idle threads and starts a new one for each task that finds none idle,
     * with no upper limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final HttpRequest request;
    private final HttpConfig config;
    /**
     * Volatile because cancel reads it on a thread other than the one running call().
     */
    private volatile HttpURLConnection connection;
    private volatile boolean canceled;

    public HttpUrlConnectionCall(HttpRequest request, HttpConfig config) {
        this.request = request;
        this.config = config;
    }

    @Override
    public void cancel() {
        // The flag stops a call that has not opened a connection yet; disconnect covers one that
        // is already open.
        canceled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public HttpRequest getRequest() {
        return request;
    }

    @Override
    public HttpResponse execute() {
        try {
            // IOExceptions, cancellation included, become a response with code -1 through ofError;
            // other exceptions still reach the caller.
            return call();
        } catch (IOException e) {
            return HttpResponse.ofError(this, e);
        }
    }

    @Override
    public void enqueue(final Callback callback) {
        EXECUTOR.execute(() -> {
            HttpResponse response;
            // An I/O failure goes to onFailure and onResponse is skipped.
            try {
                response = call();
            } catch (IOException e) {
                if (callback != null) {
                    callback.onFailure(this, e);
                }
                return;
            }
            // An IOException thrown by onResponse itself is also reported through onFailure.
            try {
                if (callback != null) {
                    callback.onResponse(this, response);
                }
            } catch (IOException e) {
                callback.onFailure(this, e);
            }
        });
    }

    private HttpResponse call() throws IOException {
        // A call canceled before it starts fails without opening a connection.
        if (canceled) {
            throw new IOException("Canceled");
        }
        URL url = new URL(request.buildUrl());
        // With the proxy off, Proxy.NO_PROXY bypasses any system proxy; otherwise openConnection
        // uses the default proxy selection.
        HttpURLConnection conn = (HttpURLConnection) (config.isEnableProxy() ? url.openConnection()
            : url.openConnection(Proxy.NO_PROXY));
        // Stored before any I/O so that cancel can disconnect it while connecting, writing or
        // reading.
        connection = conn;
        try {
            conn.setConnectTimeout(config.getConnectTimeout());
            conn.setReadTimeout(config.getReadTimeout());
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                if (config.getSslConfig() != null) {
                    https.setSSLSocketFactory(config.getSslConfig().getSocketFactory());
                }
                // As in OkHttpClientFactory, the disable flag wins over a custom verifier.
                if (config.isDisableHostnameVerifier()) {
                    https.setHostnameVerifier(HttpConfig.DEFAULT_HOSTNAME_VERIFIER);
                } else if (config.getHostnameVerifier() != null) {
                    https.setHostnameVerifier(config.getHostnameVerifier());
                }
            }
            conn.setRequestMethod(request.getMethod().value);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // Headers with a null value are left out.
                if (header.getValue() != null) {
                    conn.addRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only POST and PUT send the params as a URL-encoded form body; for GET and DELETE,
            // buildUrl has already put them in the query. setRequestProperty replaces any
            // Content-Type that the request's headers added.
            if (request.getMethod() == HttpRequest.Method.POST || request.getMethod() == HttpRequest.Method.PUT) {
                byte[] body = HttpRequestUtils.encodeParams(request.getParams());
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // For status 400 and above, getInputStream throws an IOException, so the error stream
            // is read; if it is null, readResponse gives an empty body.
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            Map<String, String> headers = new HashMap<>(8);
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // The status line comes under a null name.
                if (header.getKey() != null) {
                    // getHeaderField(name) returns the last value of a repeated header, so only
                    // that value is kept.
                    headers.put(header.getKey(), conn.getHeaderField(header.getKey()));
                }
            }
            return HttpResponse.readResponse(code, conn.getResponseMessage(), stream, this, headers);
        } finally {
            // Runs after the body is fully read or after a failure, so every call releases its
            // connection.
            conn.disconnect();
        }
    }
}
