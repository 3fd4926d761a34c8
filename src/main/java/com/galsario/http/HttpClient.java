package com.galsario.http;

import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.okhttp.OkHttpClientFactory;

import okhttp3.OkHttpClient;

/**
 * Entry point of the HTTP code: makes calls of one type, with the settings of the last
 * setConfig.
 */
public class HttpClient {
    private final int type;
    private HttpConfig config;
    private OkHttpClient okHttpClient;

    private HttpClient(int type) {
        this.type = type;
    }

    /**
     * 1 runs calls on OkHttp, 2 on HttpURLConnection; DelegatingHttpCall refuses any other type.
     */
    public static HttpClient create(int type) {
        return new HttpClient(type);
    }

    /**
     * Must come before newCall. The OkHttp client is rebuilt for each config.
     */
    public synchronized void setConfig(HttpConfig config) {
        this.config = config;
        if (type == 1) {
            okHttpClient = OkHttpClientFactory.buildClient(config);
        }
    }

    public synchronized HttpCall newCall(HttpRequest request) {
        return new DelegatingHttpCall(type, request, okHttpClient, config);
    }
}
