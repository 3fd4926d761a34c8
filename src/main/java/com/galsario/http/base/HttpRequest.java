/*
 * Holds a request's method, URL, headers and form params, filled in by chained calls that each
 * return this. Headers and params keep their insertion order, and a repeated name replaces the
 * earlier value in its old place. buildUrl puts the params in the query string for GET and DELETE,
 * while HttpUrlConnectionCall writes them as a form body for POST and PUT.
 */
package com.galsario.http.base;

import com.galsario.http.utils.HttpRequestUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {

    public enum Method {
        GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

        public final String value;

        Method(String value) {
            this.value = value;
        }
    }

    private final Method method;
    private final String url;
    /**
     * getHeaders and getParams return these same maps, so changes made through them show in the
     * request.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private Object tag;

    public HttpRequest(Method method, String url) {
        this.method = method;
        this.url = url;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequest addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public HttpRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * GET and DELETE carry the params in the query string; POST and PUT send them as the body.
     */
    public String buildUrl() {
        if (method == Method.POST || method == Method.PUT || params.isEmpty()) {
            return url;
        }
        try {
            // Example: url a?x=1 with params {b=2} gives a?x=1&b=2, and url a gives a?b=2.
            return url + (url.contains("?") ? "&" : "?") + new String(HttpRequestUtils.encodeParams(params));
        } catch (UnsupportedEncodingException e) {
            // encodeParams declares a checked exception; it is rethrown unchecked so buildUrl
            // needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Object getTag() {
        return tag;
    }
}
