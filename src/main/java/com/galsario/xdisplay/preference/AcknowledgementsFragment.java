/*
 * Shows a static acknowledgements page bundled in the app's assets inside a WebView with a
 * transparent background, with the view tree rendered in software. Each time it starts, it sets
 * the action bar title, replacing the title of the screen it was opened from.
 */
package com.galsario.xdisplay.preference;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcknowledgementsFragment extends Fragment {
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("");
        View root = inflater.inflate(R.layout.fragment_settings_acknowledgement, container, false);
        root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebView webView = root.findViewById(R.id.acknowledgement_webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("file:///android_asset/acknowledgements.html");
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("");
        final ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about_acknowledgements_title);
        }
    }
}
