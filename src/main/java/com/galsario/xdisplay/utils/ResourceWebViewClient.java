package com.galsario.xdisplay.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import java.io.InputStream;

/**
 * <p>WebViewClient that supports the resource scheme for raw resources</p>
 */
public class ResourceWebViewClient extends WebViewClient {

    public static final String RESOURCE_SCHEME = "resource";
    public static final String MIME_PARAM = "mime";
    public static final String ENCODING_PARAM = "encoding";

    /**
     * Expects a path of the form "/<id>": the first character is dropped and the rest is parsed as
     * a decimal raw resource id. A non-numeric path or a missing resource gives null, which fails
     * that request alone. Missing mime or encoding parameters are passed on as null.
     */
    private WebResourceResponse buildResourceResponse(Context context, Uri uri) {
        String mimeType = uri.getQueryParameter(MIME_PARAM);
        String encoding = uri.getQueryParameter(ENCODING_PARAM);

        String resIdString = uri.getPath().substring(1);
        try {
            int resId = Integer.parseInt(resIdString);

            InputStream inputStream = context.getResources().openRawResource(resId);
            return new WebResourceResponse(mimeType, encoding, inputStream);
        } catch (NumberFormatException | Resources.NotFoundException e) {
            return null;
        }
    }

    public boolean isResourceUri(Uri uri) {
        return RESOURCE_SCHEME.equals(uri.getScheme());
    }

    public boolean isResourceUrl(String url) {
        // A plain, case-sensitive prefix test on the string form "resource:".
        return url.startsWith(RESOURCE_SCHEME + ':');
    }

    /** To support android resource files */
    @RequiresApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning null lets the WebView load every other scheme itself.
        if (!isResourceUri(uri)) {
            return null;
        }
        Context context = webView.getContext();
        return buildResourceResponse(context, uri);
    }

    /** To support android resource files */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        if (!isResourceUrl(url)) {
            return null;
        }
        Context context = webView.getContext();
        Uri uri = Uri.parse(url);
        return buildResourceResponse(context, uri);
    }

    /**
     * Builds URIs in the form that buildResourceResponse reads back. resId stays 0 when setResId
     * is never called.
     */
    public static class ResourceUrlBuilder {

        int resId;
        String mimeType;
        String encoding;

        public Uri toUri() {
            Uri.Builder b = new Uri.Builder()
                    .scheme(RESOURCE_SCHEME)
                    .authority("")
                    .path(Integer.toString(resId))
                    .appendQueryParameter(MIME_PARAM, mimeType)
                    .appendQueryParameter(ENCODING_PARAM, encoding);
            return b.build();
        }

        public ResourceUrlBuilder setEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public ResourceUrlBuilder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public ResourceUrlBuilder setResId(int resId) {
            this.resId = resId;
            return this;
        }

    }
}
