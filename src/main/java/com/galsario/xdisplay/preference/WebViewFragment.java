/*
 * Shows a web page in a WebView with a progress bar on top. Callers build a WebViewArgs, and its
 * newFragment stores it as a Serializable in the fragment's arguments. getArgs reads it back in
 * onCreateView, onPageFinished and onDestroyView, so the options survive recreation. onCreateView
 * picks the page client from useDefaultClient, sets the action bar title and starts the load, and
 * onDestroyView stops loading and detaches both clients. When the caller passed the television UI
 * mode type, the page is told to use a light font after each load.
 */
package com.galsario.xdisplay.preference;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galsario.xdisplay.utils.ResourceWebViewClient;
import com.galsario.xdisplay.wired.free.R;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");
    /**
     * Callers look this fragment up by this tag to avoid opening a second copy.
     */
    public static final String WEBVIEW_FRAGMENT_TAG = "FragmentPrefsWebView";
    private static final String ARG_DATA = "DATA";

    /**
     * Each setter returns this, so the options are built in one chained expression.
     */
    public static class WebViewArgs implements Serializable {
        public String url;
        public boolean hideNavigation;

        public boolean autoClose;

        /**
         * A non-null title wins over titleRes, and a titleRes of 0 means no resource title.
         */
        public String title;
        @StringRes
        public int titleRes;
        public boolean useDefaultClient;

        /**
         * Undefined by default, so the television handling is off unless a mode is set.
         */
        public int displayMode = Configuration.UI_MODE_TYPE_UNDEFINED;

        public WebViewArgs setHideNavigation(boolean hideNavigation) {
            this.hideNavigation = hideNavigation;
            return this;
        }

        public WebViewArgs setAutoClose(boolean autoClose) {
            this.autoClose = autoClose;
            return this;
        }

        public WebViewArgs setUseDefaultClient(boolean useDefaultClient) {
            this.useDefaultClient = useDefaultClient;
            return this;
        }

        public WebViewArgs setTitle(String title) {
            this.title = title;
            return this;
        }

        public WebViewArgs setTitleRes(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public WebViewArgs setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        public WebViewArgs setUrl(String url) {
            this.url = url;
            return this;
        }

        public WebViewFragment newFragment() {
            WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();
            // The args object itself is the argument, so any field added to it must stay
            // Serializable.
            args.putSerializable(ARG_DATA, this);
            fragment.setArguments(args);
            return fragment;
        }
    }

    private WebViewArgs getArgs() {
        Bundle args = getArguments();
        // Returns null when the fragment was created without arguments, for example through its
        // no-arg constructor instead of newFragment.
        return args != null ? (WebViewArgs) args.getSerializable(ARG_DATA) : null;
    }

    private WebView webView;
    private ProgressBar progressBar;

    @FunctionalInterface
    private interface SslCertificateCallback {
        void onCertificate(X509Certificate[] chain, String authType, String host);
    }

    @Nullable
    private static Certificate toX509Certificate(@Nullable SslCertificate sslCrt) {
        if (sslCrt == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return sslCrt.getX509Certificate();
        }

        Bundle bundle = SslCertificate.saveState(sslCrt);
        byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes == null) {
            return null;
        } else {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException ignored) {
            }
        }

        return null;
    }

    private final WebViewClient sslErrorClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Logs the error, and while the fragment is attached it parses the failing URL,
            // logging the exception when the URL is malformed.
            logger.warn("error:{}", error);
            if (getActivity() == null) {
                return;
            }
            try {
                new URL(error != null ? error.getUrl() : null).getHost();
            } catch (MalformedURLException ex) {
                logger.error("getHostAlias exception:\n", ex);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // On television a lightFont flag is set through a javascript: URL once the real page
            // has loaded, as the page's load resets what was set before it.
            WebViewArgs args = getArgs();
            // getCurrentModeType and this check use the same Configuration UI_MODE_TYPE constants,
            // so only a television mode passed by the caller turns this on.
            if (args != null && Configuration.UI_MODE_TYPE_TELEVISION == args.displayMode) {
                view.getSettings().setJavaScriptEnabled(true);
                view.loadUrl("javascript:lightFont=true;");
            }
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The field is set only at the end of onCreateView, so callbacks that come earlier are
            // ignored.
            if (progressBar == null) return;
            // 100 means the page has fully loaded, so the bar hides. A lower value shows the bar
            // at that value, so 40 fills 40 of the bar's default maximum of 100.
            if (100 == newProgress) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_prefs_webview, container, false);
        root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebViewArgs args = getArgs();
        // Without args there is no URL to load, so creation fails with an exception instead of
        // showing an empty page.
        if (args == null) {
            throw new IllegalArgumentException("FragmentPrefsWebView create failed with illegal argument");
        }

        final ProgressBar progressBar = root.findViewById(R.id.webview_progress);
        progressBar.setVisibility(View.GONE);

        final WebView webView = root.findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A WebView holds one client at a time. When useDefaultClient is false, the next call
        // replaces ResourceWebViewClient with sslErrorClient, which also handles onPageFinished.
        webView.setWebViewClient(new ResourceWebViewClient());

        if (!args.useDefaultClient) {
            webView.setWebViewClient(sslErrorClient);
        }

        webView.setWebChromeClient(chromeClient);

        webView.loadUrl(args.url);
        progressBar.setVisibility(View.VISIBLE);
        // Shows the bar at 1 at once, so it is visible before the first progress callback.
        progressBar.setProgress(1);

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // If neither title is set, the action bar keeps the title it already had.
            if (args.title != null) {
                actionBar.setTitle(args.title);
            } else if (args.titleRes != 0) {
                actionBar.setTitle(args.titleRes);
            }
        }

        // Locals shadow these fields during setup. Storing them last makes them visible to
        // chromeClient and onDestroyView.
        this.webView = webView;
        this.progressBar = progressBar;
        return root;
    }

    private void closeFragment() {
        logger.trace("");
        if (getActivity() == null) {
            return;
        }

        // Pops the top entry of the activity's back stack, and does nothing once the fragment is
        // detached.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WebViewArgs args = getArgs();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && args != null) {
            // Hides the title and up arrow only when hideNavigation is set; otherwise they stay
            // for the screen that comes back.
            if (args.hideNavigation) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        if (webView != null) {
            webView.stopLoading();
            // Detaching the clients keeps page and progress callbacks from reaching this fragment
            // after its view is gone.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView = null;
        }
    }
}
