/*
 * Builds the About screen from an XML preference resource and wires its rows. The version row gets
 * a formatted summary. The privacy and terms rows each open a WebViewFragment in the activity's
 * preference_content container, and the acknowledgements row opens AcknowledgementsFragment there.
 * Each opened page goes on the back stack, so Back returns here and onStart puts the About title
 * back on the action bar. The web pages receive the device's current UI mode type, which
 * WebViewFragment checks to switch on its television handling.
 */
package com.galsario.xdisplay.preference;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import androidx.annotation.NonNull;

import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutFragment extends PreferenceFragmentCompat {
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    /**
     * These keys must match the keys in preference_about. If one is missing, findPreference
     * returns null, the call on it throws into onCreate's catch, and every row after it is left
     * without a listener.
     */
    private static final String VERSION_PREF_KEY = "preference_version";
    private static final String TERMS_PREF_KEY = "preference_terms_of_use";
    private static final String PRIVACY_PREF_KEY = "preference_privacy_policy";
    private static final String ACKNOWLEDGEMENT_PREF_KEY = "preference_acknowledgement";
    private static final boolean DEFAULT_FLAG_ONE = false;
    private static final boolean DEFAULT_FLAG_TWO = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_about, rootKey);

    }

    /**
     * Opens a web page over this screen unless one tagged WEBVIEW_FRAGMENT_TAG already exists, so
     * a quick second tap does not stack two copies. Replace swaps this fragment out of
     * preference_content, and the back-stack entry lets Back undo that.
     */
    private void showWebView(@NonNull WebViewFragment.WebViewArgs args) {
        Fragment fragment = getParentFragmentManager().findFragmentByTag(WebViewFragment.WEBVIEW_FRAGMENT_TAG);
        if (fragment != null) return;
        try {
            fragment = args.newFragment();
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.preference_content, fragment, WebViewFragment.WEBVIEW_FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, which is why the preference screen can be
        // searched right after it.
        super.onCreate(savedInstanceState);
        logger.trace("");
        try {
            Preference pref;
            pref = getPreferenceScreen().findPreference(VERSION_PREF_KEY);
            // The version text is a fixed literal that fills the placeholder of the
            // about_version_summary string.
            pref.setSummary(String.format(getResources().getString(R.string.about_version_summary), "1.1.0.3"));

            pref = getPreferenceScreen().findPreference(PRIVACY_PREF_KEY);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    logger.trace("KEY_PRIVACY");
                    // getCurrentModeType returns one of Configuration's UI_MODE_TYPE constants,
                    // such as UI_MODE_TYPE_TELEVISION, and WebViewFragment compares displayMode
                    // against that same set.
                    final int mode = ((UiModeManager) AboutFragment.this.getActivity().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();
                    // False for useDefaultClient makes WebViewFragment replace
                    // ResourceWebViewClient with its own client.
                    WebViewFragment.WebViewArgs args = new WebViewFragment.WebViewArgs()
                            .setUseDefaultClient(false)
                            .setTitleRes(R.string.about_privacy_policy_title)
                            .setUrl(getString(R.string.pp_url))
                            .setDisplayMode(mode);
                    showWebView(args);
                    return true;
                }
            });

            pref = getPreferenceScreen().findPreference(TERMS_PREF_KEY);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    logger.trace("KEY_TERMS_OF_USE");
                    final int mode = ((UiModeManager) AboutFragment.this.getActivity().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();
                    WebViewFragment.WebViewArgs args = new WebViewFragment.WebViewArgs()
                            .setUseDefaultClient(false)
                            .setTitleRes(R.string.about_terms_of_service_title)
                            .setUrl(getString(R.string.tos_url))
                            .setDisplayMode(mode);
                    showWebView(args);
                    return true;
                }
            });

            pref = getPreferenceScreen().findPreference(ACKNOWLEDGEMENT_PREF_KEY);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    logger.trace("KEY_ACKNOWLEDGEMENT");
                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.preference_content, new AcknowledgementsFragment())
                            .addToBackStack(null)
                            .commit();
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar;
        logger.trace("");
        // onStart runs again when Back pops a page opened from here, so the title that page set is
        // replaced by this screen's title.
        actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_header_about);
        }
    }
}
