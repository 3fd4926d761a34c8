/*
 * Wraps one of two HttpCall implementations, chosen by an integer type at construction, and
 * forwards cancel, enqueue, execute and getRequest to it. When the config's isShowCallTimeUsed
 * flag is set, enqueue and execute log the method, URL and elapsed milliseconds at trace level;
 * otherwise they only forward. For enqueue the clock starts when enqueue is called and stops when
 * the delegate invokes the wrapping callback, so the figure includes any queue wait.
 */
package com.galsario.http;

import java.io.IOException;

import okhttp3.OkHttpClient;

import com.galsario.http.base.Callback;
import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.httpconnection.HttpUrlConnectionCall;
import com.galsario.http.okhttp.OkHttpCall;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DelegatingHttpCall implements HttpCall {
    private static Logger LOGGER = LoggerFactory.getLogger("ST-HTTP");
    private HttpConfig config;
    private HttpCall delegate;

    /**
     * Type 1 builds an OkHttpCall from the shared OkHttpClient, and httpConfig is not passed to
     * it. Type 2 builds an HttpUrlConnectionCall that gets httpConfig. Any other value, such as 0
     * or 3, throws IllegalArgumentException before delegate is set.
     */
    public DelegatingHttpCall(int type, HttpRequest httpRequest, OkHttpClient client, HttpConfig httpConfig) {
        this.config = httpConfig;
        HttpCall httpCall;
        if (type == 1) {
            httpCall = new OkHttpCall(client, httpRequest);
        } else if (type == 2) {
            httpCall = new HttpUrlConnectionCall(httpRequest, httpConfig);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
        this.delegate = httpCall;
    }

    @Override
    public void cancel() {
        LOGGER.info("cancel");
        this.delegate.cancel();
    }

    @Override
    public void enqueue(final Callback callback) {
        final long startMillis = System.currentTimeMillis();
        // The wrapping callback logs the timing and then forwards the same HttpCall and response
        // or exception. A null callback is accepted; the outcome is then only timed and dropped.
        this.delegate.enqueue(new Callback() {

            @Override
            public void onResponse(HttpCall httpCall, HttpResponse httpResponse) throws IOException {
                if (DelegatingHttpCall.this.config.isShowCallTimeUsed()) {
                    LOGGER.trace("{}({}) used {} ms", DelegatingHttpCall.this.getRequest().getMethod().value, DelegatingHttpCall.this.getRequest().buildUrl(), Long.valueOf(System.currentTimeMillis() - startMillis));
                }
                if (callback != null) {
                    callback.onResponse(httpCall, httpResponse);
                }
            }

            @Override
            public void onFailure(HttpCall httpCall, IOException e) {
                if (DelegatingHttpCall.this.config.isShowCallTimeUsed()) {
                    LOGGER.trace("{}({}) used {} ms", DelegatingHttpCall.this.getRequest().getMethod().value, DelegatingHttpCall.this.getRequest().buildUrl(), Long.valueOf(System.currentTimeMillis() - startMillis));
                }
                if (callback != null) {
                    callback.onFailure(httpCall, e);
                }
            }
        });
    }

    @Override
    public HttpResponse execute() {
        long startMillis = System.currentTimeMillis();
        // If the delegate's execute throws, control leaves here and no elapsed time is logged.
        HttpResponse response = this.delegate.execute();
        if (this.config.isShowCallTimeUsed()) {
            LOGGER.trace("{}({}) used {} ms", getRequest().getMethod().value, getRequest().buildUrl(), Long.valueOf(System.currentTimeMillis() - startMillis));
        }
        return response;
    }

    @Override
    public HttpRequest getRequest() {
        return this.delegate.getRequest();
    }
}
