/*
 * Merges the X509 trust managers of several TrustManagerFactory objects into one. Each check tries
 * them in the order the factories were given, and the first one that accepts the chain ends the
 * check. If none accepts, the last CertificateException is thrown. A failed server check first
 * reports the chain to the optional listener. getAcceptedIssuers joins the issuers of every
 * manager.
 */
package com.galsario.http.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain that either the platform's CA set or the app's own key store trusts. The
 * platform is asked first.
 */
public class CompositeTrustManager implements X509TrustManager {

    /**
     * Hears of a server chain that neither trust manager accepts, before the check fails.
     */
    public interface Listener {
        void onServerUntrusted(X509Certificate[] chain, CertificateException e);
    }

    private final List<X509TrustManager> trustManagers = new ArrayList<>();
    private Listener listener;

    /**
     * The factories must already be initialised, since getTrustManagers throws otherwise; managers
     * that are not X509 are skipped. With no factories, or none that yields an X509 manager, every
     * check fails.
     */
    public CompositeTrustManager(TrustManagerFactory... factories) {
        for (TrustManagerFactory factory : factories) {
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) trustManager);
                }
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The placeholder exception means the throw below has an exception even when the list is
        // empty.
        CertificateException last = new CertificateException("No trust manager");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // Only the last failure is kept; earlier ones are dropped.
                last = e;
            }
        }
        throw last;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = new CertificateException("No trust manager");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // The listener runs on the thread doing the TLS handshake, before the throw; a runtime
        // exception it throws propagates instead of last.
        if (listener != null) {
            listener.onServerUntrusted(chain, last);
        }
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            // An issuer trusted by several managers appears once for each of them; duplicates are
            // not removed.
            for (X509Certificate issuer : trustManager.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
