/*
 * Holds HTTP client settings, exposed only through getters and built only through the nested
 * Builder: timeouts, common headers, log level, proxy credentials, SSL trust manager, hostname
 * verification and flags. Builder starts from defaults: 15000 for each timeout, log level 1, proxy
 * enabled and a fresh SslTrustManager. Its fluent setters each return the same builder, and
 * build() copies every field into a new HttpConfig. The config keeps the builder it came from, and
 * toBuilder() copies that builder into a new one. Header maps are copied at build and copy time,
 * while the SslTrustManager and HostnameVerifier instances are shared by reference.
 */
package com.galsario.http;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.galsario.http.security.SslTrustManager;

public class HttpConfig {
    public static final int DEFAULT_TIMEOUT = 15000;
    /**
     * Captured once when the class is initialized, so later changes to the JVM-wide default made
     * through HttpsURLConnection.setDefaultHostnameVerifier do not reach
     * DEFAULT_HOSTNAME_VERIFIER.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Defers every check to the platform verifier captured above. The Builder never assigns this
     * field, so a config's hostnameVerifier stays null unless it is set explicitly.
     */
    public static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };
    private final Builder builder;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private Map<String, String> commonHeaders;
    private int readTimeout = DEFAULT_TIMEOUT;
    private int writeTimeout = DEFAULT_TIMEOUT;
    private int logLevel = 1;
    private boolean enableProxy = true;
    private String proxyName;
    private String proxyPwd;
    private SslTrustManager sslConfig;
    private boolean retryOnConnectionFailure;
    private HostnameVerifier hostnameVerifier;
    private boolean disableHostnameVerifier;
    private boolean showCallTimeUsed;

    /**
     * Private, so Builder.build() is the only way to create a config. commonHeaders is copied into
     * a new map, so addHeader calls made on the builder after build() do not change this config.
     * It stays null when no header was ever added.
     */
    private HttpConfig(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.writeTimeout = builder.writeTimeout;
        this.readTimeout = builder.readTimeout;
        if (builder.commonHeaders != null) {
            this.commonHeaders = new HashMap<>(builder.commonHeaders);
        }
        this.logLevel = builder.logLevel;
        this.enableProxy = builder.enableProxy;
        this.proxyName = builder.proxyName;
        this.proxyPwd = builder.proxyPwd;
        this.sslConfig = builder.sslConfig;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.disableHostnameVerifier = builder.disableHostnameVerifier;
        this.showCallTimeUsed = builder.showCallTimeUsed;
        this.retryOnConnectionFailure = builder.retryOnConnectionFailure;
        // Kept only so toBuilder() has a source to copy.
        this.builder = builder;
    }

    /**
     * Returns the config's own map, not a copy, or null when the builder had no headers.
     */
    public Map<String, String> getCommonHeaders() {
        return this.commonHeaders;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public HostnameVerifier getHostnameVerifier() {
        return this.hostnameVerifier;
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public String getProxyName() {
        return this.proxyName;
    }

    public String getProxyPwd() {
        return this.proxyPwd;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public SslTrustManager getSslConfig() {
        return this.sslConfig;
    }

    public int getWriteTimeout() {
        return this.writeTimeout;
    }

    public boolean isDisableHostnameVerifier() {
        return this.disableHostnameVerifier;
    }

    public boolean isEnableProxy() {
        return this.enableProxy;
    }

    public boolean isRetryOnConnectionFailure() {
        return this.retryOnConnectionFailure;
    }

    public boolean isShowCallTimeUsed() {
        return this.showCallTimeUsed;
    }

    /**
     * Copies the stored builder through the copy constructor, so a caller can change settings and
     * build a second config while this one keeps its values.
     */
    public Builder toBuilder() {
        return new Builder(this.builder);
    }

    @Override
    public String toString() {
        return "HttpConfig{connectTimeout=" + this.connectTimeout + ", writeTimeout=" + this.writeTimeout + ", readTimeout=" + this.readTimeout + ", commonHeaders=" + this.commonHeaders + ", logLevel=" + this.logLevel + ", enableProxy=" + this.enableProxy + ", proxyName='" + this.proxyName + '\'' + ", proxyPwd='" + this.proxyPwd + '\'' + ", sslContext=" + this.sslConfig + ", hostnameVerifier=" + this.hostnameVerifier + ", disableHostnameVerifier=" + this.disableHostnameVerifier + ", showCallTimeUsed=" + this.showCallTimeUsed + ", retryOnConnectionFailure=" + this.retryOnConnectionFailure + '}';
    }

    public static class Builder {
        private Map<String, String> commonHeaders;
        private int connectTimeout = HttpConfig.DEFAULT_TIMEOUT;
        private boolean disableHostnameVerifier;
        private boolean enableProxy = true;
        private HostnameVerifier hostnameVerifier;
        private int logLevel = 1;
        private String proxyName;
        private String proxyPwd;
        private int readTimeout = HttpConfig.DEFAULT_TIMEOUT;
        private boolean retryOnConnectionFailure;
        private boolean showCallTimeUsed;
        private SslTrustManager sslConfig;
        private int writeTimeout = HttpConfig.DEFAULT_TIMEOUT;

        /**
         * Each builder made this way gets its own SslTrustManager from SslTrustManager.create(). A
         * builder whose sslConfig is later set to null builds a config with a null trust manager.
         */
        public Builder() {
            this.sslConfig = SslTrustManager.create();
        }

        /**
         * Copies every field of the source builder. The header map is copied, so the two builders
         * can add headers independently, but sslConfig and hostnameVerifier refer to the same
         * objects.
         */
        public Builder(Builder builder) {
            this.connectTimeout = builder.connectTimeout;
            this.writeTimeout = builder.writeTimeout;
            this.readTimeout = builder.readTimeout;
            if (builder.commonHeaders != null) {
                this.commonHeaders = new HashMap<>(builder.commonHeaders);
            }
            this.logLevel = builder.logLevel;
            this.enableProxy = builder.enableProxy;
            this.proxyName = builder.proxyName;
            this.proxyPwd = builder.proxyPwd;
            this.sslConfig = builder.sslConfig;
            this.hostnameVerifier = builder.hostnameVerifier;
            this.disableHostnameVerifier = builder.disableHostnameVerifier;
            this.showCallTimeUsed = builder.showCallTimeUsed;
            this.retryOnConnectionFailure = builder.retryOnConnectionFailure;
        }

        public HttpConfig build() {
            return new HttpConfig(this);
        }

        /**
         * Creates the header map on first use with initial capacity 8. Adding the same name again
         * replaces its value: addHeader("Accept","a") followed by addHeader("Accept","b") leaves
         * only Accept=b.
         */
        public Builder addHeader(String name, String value) {
            if (this.commonHeaders == null) {
                this.commonHeaders = new HashMap<>(8);
            }
            this.commonHeaders.put(name, value);
            return this;
        }

        public Builder connectTimeout(int timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public Builder disableHostnameVerifier(boolean disable) {
            this.disableHostnameVerifier = disable;
            return this;
        }

        public Builder enableProxy(boolean enable) {
            this.enableProxy = enable;
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier verifier) {
            this.hostnameVerifier = verifier;
            return this;
        }

        public Builder logLevel(int level) {
            this.logLevel = level;
            return this;
        }

        /**
         * Sets both proxy credentials together; passing null for either one clears it.
         */
        public Builder proxy(String name, String pwd) {
            this.proxyName = name;
            this.proxyPwd = pwd;
            return this;
        }

        public Builder readTimeout(int timeout) {
            this.readTimeout = timeout;
            return this;
        }

        public Builder retryOnConnectionFailure(boolean retry) {
            this.retryOnConnectionFailure = retry;
            return this;
        }

        public Builder showCallTimeUsed(boolean show) {
            this.showCallTimeUsed = show;
            return this;
        }

        public Builder sslConfig(SslTrustManager sslTrustManager) {
            this.sslConfig = sslTrustManager;
            return this;
        }

        public Builder writeTimeout(int timeout) {
            this.writeTimeout = timeout;
            return this;
        }
    }
}
