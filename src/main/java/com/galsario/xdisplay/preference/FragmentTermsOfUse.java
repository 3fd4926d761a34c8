/*
 * Shows the bundled terms-of-use HTML page in a WebView from its own layout instead of a
 * preference list, and sets the action bar title to match.
 */
package com.galsario.xdisplay.preference;

import androidx.annotation.Keep;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsario.xdisplay.wired.free.R;

@Keep
public class FragmentTermsOfUse extends PreferenceFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_settings_terms_of_use, container, false);
        root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebView content = root.findViewById(R.id.terms_webview);
        // A transparent WebView background lets the layout's own background show behind the page.
        content.setBackgroundColor(Color.TRANSPARENT);
        content.loadUrl("file:///android_asset/terms_of_use.html");

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.about_terms_title);
        return root;
    }
}
