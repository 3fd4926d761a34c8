/*
 * Builds a TLS socket factory whose trust manager joins the platform's trusted certificates with
 * certificates added at run time. A static key store, created empty at class load, holds the added
 * certificates and is shared by every instance. Each instance rebuilds its CompositeTrustManager
 * and SSLContext from that store when it is created, when it gains a certificate and when it is
 * reset. A listener set on the instance is stored, so it is attached again after each rebuild. If
 * a rebuild step fails, the error is logged and any field not yet replaced keeps its previous
 * value, which is null on the first build.
 */
package com.galsario.http.security;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ssl connect helper, provide trust manager and socket factory.
 */
public class SslTrustManager {

    private static final Logger LOG = LoggerFactory.getLogger("ST-HTTP");

    /**
     * Loading with a null stream makes an empty store. If getInstance fails during class
     * initialization, this stays null, and addCertificate and reset then throw
     * IllegalStateException.
     */
    private static KeyStore keyStore;

    private SSLContext sslContext;
    private SSLSocketFactory socketFactory;
    private X509TrustManager trustManager;
    private CompositeTrustManager.Listener listener;

    /**
     * Init Keystore
     */
    static {
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            //init keystore
            keyStore.load(null, null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            LOG.error("Init keyStore failed\n", e);
        }
    }

    /**
     * Replace the key store that holds the added certificates.
     * */
    public static void setKeyStore(KeyStore keyStore) {
        SslTrustManager.keyStore = keyStore;
    }

    private SslTrustManager() {
        initTrustManagers();
    }

    /**
     * (Re)init trust manager.
     */
    private void initTrustManagers() {
        try {
            TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // AndroidCAStore exists only on Android. Elsewhere getInstance throws
            // KeyStoreException, and the null store makes the factory use the platform's default
            // trusted certificates.
            KeyStore androidKeyStore = null;
            try {
                androidKeyStore = KeyStore.getInstance("AndroidCAStore");
                androidKeyStore.load(null, null);
            } catch (KeyStoreException e) {
                //ignore if unsupported.
            }
            defaultTrustManagerFactory.init(androidKeyStore);
            TrustManagerFactory internalTrustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The second factory is built from the certificates in the shared store at this
            // moment.
            internalTrustManagerFactory.init(keyStore);
            trustManager = new CompositeTrustManager(
                defaultTrustManagerFactory, internalTrustManagerFactory);
            //observer trust manager event
            ((CompositeTrustManager)trustManager).setListener(listener);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Failed get TrustManagerFactory instance\n", e);
            return;
        } catch (KeyStoreException e) {
            LOG.error("Failed init TrustManagerFactory\n", e);
            return;
        } catch (IOException | CertificateException e) {
            LOG.error("Failed load keystore\n", e);
            return;
        }
        try {
            sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered; null randomness
            // selects the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            socketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("SSLContext create failed\n", e);
        } catch (KeyManagementException e) {
            LOG.error("SSLContext init failed\n", e);
        }
    }

    /**
     * Factory method
     */
    public static SslTrustManager create() {
        return new SslTrustManager();
    }

    /**
     * Add a trusted certificate and rebuild the trust managers.
     */
    public SslTrustManager addCertificate(String alias, X509Certificate certificate) {
        if (keyStore == null) {
            throw new IllegalStateException("KeyStore is null");
        }
        try {
            // An existing alias is overwritten in the shared store, and every instance reads that
            // store when it next rebuilds.
            keyStore.setCertificateEntry(alias, certificate);
        } catch (KeyStoreException e) {
            LOG.error("setCertificateEntry failed\n", e);
        }
        // Rebuilding is what makes the new certificate part of this instance's trust manager and
        // socket factory.
        initTrustManagers();
        return this;
    }

    /**
     * Reset the trust manager to default
     *
     */
    public SslTrustManager reset() {
        if (keyStore == null) {
            throw new IllegalStateException("KeyStore is null");
        }
        try {
            // Replaces the shared store with a new empty one. This drops every added certificate,
            // and any store given to setKeyStore, for all instances, but only this instance is
            // rebuilt here.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            //init default keystore
            keyStore.load(null, null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            LOG.error("Init keyStore failed\n", e);
        }
        initTrustManagers();
        return this;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Observer trust manager event
     * */
    public SslTrustManager setListener(CompositeTrustManager.Listener listener) {
        this.listener = listener;
        // Before the first successful build trustManager is null, so only the stored listener is
        // kept for the next rebuild.
        if (this.trustManager != null) {
            ((CompositeTrustManager)trustManager).setListener(listener);
        }
        return this;
    }
}
