/*
 * Adapts one HttpRequest to OkHttp. The constructor turns the request into an OkHttp Call right
 * away. execute runs that call on the calling thread, and enqueue runs it asynchronously. Both
 * paths convert the OkHttp Response into an HttpResponse through readResponse, with headers
 * flattened by parseHeaders. execute, enqueue and cancel all share the one Call, so OkHttp's rule
 * that a Call may run only once covers the whole wrapper.
 */
package com.galsario.http.okhttp;

import com.galsario.http.base.Callback;
import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.utils.HttpRequestUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpCall implements HttpCall {

    private Call call;
    private OkHttpClient client;
    private HttpRequest request;

    public OkHttpCall(OkHttpClient client, HttpRequest request) {
        this.request = request;
        this.client = client;
        // The request is converted once here, so later changes to the HttpRequest object do not
        // reach the built Call.
        this.call = client.newCall(HttpRequestUtils.buildRequest(request));
    }

    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public HttpRequest getRequest() {
        return request;
    }

    @Override
    public HttpResponse execute() {
        try {
            // Any IOException, including the one a cancelled call raises, comes back as an error
            // response from ofError instead of being thrown.
            Response response = call.execute();
            return HttpResponse.readResponse(
                response.code(), response.message(), response.body() == null ? null : response.body().byteStream(),
                this, parseHeaders(response));
        } catch (IOException e) {
            return HttpResponse.ofError(this, e);
        }
    }

    @Override
    public void enqueue(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's dispatcher thread, and the response is converted even when no
                // callback was given.
                HttpResponse httpResponse = HttpResponse.readResponse(
                    response.code(), response.message(), response.body() == null ? null : response.body().byteStream(),
                    OkHttpCall.this, parseHeaders(response));
                if (callback != null) {
                    callback.onResponse(OkHttpCall.this, httpResponse);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(OkHttpCall.this, e);
                }
            }
        });
    }

    private Map<String, String> parseHeaders(Response response) {
        // Callers get null, not an empty map, when there is no response or no header set.
        if(response == null || response.headers() == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>(8);
        for (String name : response.headers().names()) {
            // For a repeated header, header(name) gives only its last value, so repeats collapse
            // to one map entry; for example, two Set-Cookie lines keep only the second.
            String value = response.header(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        return headers;
    }
}
