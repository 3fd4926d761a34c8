/*
 * Converts the library's HttpRequest into an OkHttp Request and turns parameter maps into request
 * bodies. buildRequest copies headers, URL, method and tag, and uses toRequestBody for POST and
 * PUT parameters. encodeParams separately produces url-encoded bytes. All three skip entries whose
 * value is null.
 */
package com.galsario.http.utils;

import com.galsario.http.base.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpRequestUtils {

    private static final String ENCODING = "UTF-8";

    public static RequestBody toRequestBody(Map<String, String> params) {
        // A null or empty map gives an empty form body, so POST and PUT always carry a body.
        FormBody.Builder builder = new FormBody.Builder(Charset.forName(ENCODING));
        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value != null) {
                    builder.add(key, value);
                }
            }
        }
        return builder.build();
    }

    /**
     * Helper function to build the urlencoded body.
     */
    public static byte[] encodeParams(Map<String, String> params)
        throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        if(params == null || params.isEmpty()) {
            // A null or empty map gives a zero-length array.
            return encodedParams.toString().getBytes();
        }
        // Keys and values are URL-encoded in map order; for example, {"a b": "x&y", "": "z"} gives
        // a+b=x%26y, because the empty key is skipped.
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (StringUtils.isEmpty(key) || value == null) {
                continue;
            }
            if (encodedParams.length() > 0) {
                encodedParams.append("&");
            }
            encodedParams.append(URLEncoder.encode(key, ENCODING));
            encodedParams.append("=");
            encodedParams.append(URLEncoder.encode(value, ENCODING));
        }
        return encodedParams.toString().getBytes();
    }

    public static Request buildRequest(HttpRequest httpRequest) {
        Request.Builder builder = new Request.Builder();
        if (httpRequest != null) {
            if (httpRequest.getHeaders() != null) {
                for (String key : httpRequest.getHeaders().keySet()) {
                    String value = httpRequest.getHeaders().get(key);
                    if (value != null) {
                        // addHeader keeps duplicates instead of replacing an earlier value.
                        builder.addHeader(key, value);
                    }
                }
            }

            builder.url(httpRequest.buildUrl());
            // DELETE sends no body, and a method not listed leaves OkHttp's default GET in place.
            switch (httpRequest.getMethod()) {
                case GET:
                    builder.get();
                    break;
                case POST:
                    builder.post((HttpRequestUtils.toRequestBody(httpRequest.getParams())));
                    break;
                case PUT:
                    builder.put((HttpRequestUtils.toRequestBody(httpRequest.getParams())));
                    break;
                case DELETE:
                    builder.delete();
                    break;
                default:
                    //ignore
            }
            // The tag stays attached to the built Request, where it can be read back later.
            builder.tag(httpRequest.getTag());
        }
        // With a null HttpRequest no URL is set, and OkHttp's build refuses a request without one.
        return builder.build();
    }
}
