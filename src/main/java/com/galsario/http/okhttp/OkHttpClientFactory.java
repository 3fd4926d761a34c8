/*
 * Builds a new OkHttpClient from an HttpConfig. It sets the timeouts, a logging interceptor at the
 * configured level and the retry policy, plus optional custom TLS, proxy and hostname-verifier
 * choices and proxy credentials. Most settings are copied into the client when it is built. The
 * proxy name and password are read from the config again each time authentication happens.
 */
package com.galsario.http.okhttp;

import com.galsario.http.HttpConfig;
import com.galsario.http.LoggingInterceptor;
import com.galsario.http.utils.StringUtils;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class OkHttpClientFactory {

    public static OkHttpClient buildClient(final HttpConfig httpConfig) {
        // All three timeouts take the same millisecond value from getConnectTimeout.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(httpConfig.getConnectTimeout(), TimeUnit.MILLISECONDS)
            .readTimeout(httpConfig.getConnectTimeout(), TimeUnit.MILLISECONDS)
            .writeTimeout(httpConfig.getConnectTimeout(), TimeUnit.MILLISECONDS)
            .addInterceptor(new LoggingInterceptor().setLogLevel(httpConfig.getLogLevel()))
            .retryOnConnectionFailure(httpConfig.isRetryOnConnectionFailure());
        if (httpConfig.getSslConfig() != null) {
            builder.sslSocketFactory(httpConfig.getSslConfig().getSocketFactory(),
                httpConfig.getSslConfig().getTrustManager());
        }
        // With the proxy disabled, NO_PROXY forces direct connections; otherwise OkHttp's default
        // proxy selection applies.
        if (!httpConfig.isEnableProxy()) {
            builder.proxy(Proxy.NO_PROXY);
        }
        // The disable flag takes precedence, so a custom verifier in the config is ignored while
        // it is set.
        if (httpConfig.isDisableHostnameVerifier()) {
            builder.hostnameVerifier(HttpConfig.DEFAULT_HOSTNAME_VERIFIER);
        } else if (httpConfig.getHostnameVerifier() != null) {
            builder.hostnameVerifier(httpConfig.getHostnameVerifier());
        }
        //proxy authenticator
        if (!StringUtils.isEmpty(httpConfig.getProxyName()) && !StringUtils.isEmpty(httpConfig.getProxyPwd())) {
            // Installed only when both the proxy name and the password are non-empty.
            builder.proxyAuthenticator((Route route, Response response) ->
                proxyAuthenticate(httpConfig, route, response));
        }
        return builder.build();
    }

    private static Request proxyAuthenticate(final HttpConfig httpConfig, Route route, Response response) throws IOException {
        String credential = Credentials.basic(httpConfig.getProxyName(), httpConfig.getProxyPwd());
        // Repeats the request that got the proxy challenge, adding a Basic Proxy-Authorization
        // header built from the config's current name and password.
        return response.request().newBuilder().header("Proxy-Authorization", credential).build();
    }


}
