/*
 * Builds the About screen from its XML resource and fills the version item's summary from the
 * installed package's versionName. It also opens the privacy web page in a viewing activity when
 * tapped, or removes that item if no installed activity can view the link. The terms-of-use and
 * acknowledgement items are removed unless the fragment arguments set their flags to true. With no
 * arguments at all, both items stay. Finally it sets the action bar title.
 */
package com.galsario.xdisplay.preference;

import androidx.annotation.Keep;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment shows the about preferences.
 * <ul>
 * <li>Use {@link #ARGUMENT_SHOW_TERMS_OF_USE} for include terms of use item</li>
 * <li>Use {@link #ARGUMENT_SHOW_ACKNOWLEDGEMENT} for include acknowledgement item</li>
 * </ul>
 */
@Keep
public class FragmentAbout extends PreferenceFragment
{
    /**
     * Boolean argument keys read in onCreate; a missing key counts as false and hides the matching
     * item.
     */
    public static final String ARGUMENT_SHOW_TERMS_OF_USE = "argument_show_terms_of_use";
    public static final String ARGUMENT_SHOW_ACKNOWLEDGEMENT = "argument_show_acknowledgement";

    /**
     * Keys looked up with findPreference, so they must equal the keys declared in the
     * preference_about resource.
     */
    private static final String KEY_VERSION = "preference_version";
    private static final String KEY_TERMS_OF_USE = "preference_terms_of_use";
    private static final String KEY_PRIVACY_POLICY = "preference_privacy_policy";
    private static final String KEY_ACKNOWLEDGEMENT = "preference_acknowledgement";

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.trace("");

        addPreferencesFromResource(R.xml.preference_about);

        // One try covers both the version and privacy setup, so a failure in either skips the rest
        // of that block, while the argument handling below still runs.
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);

            getPreferenceScreen().findPreference(KEY_VERSION).setSummary(
                    String.format(getResources().getString(R.string.about_version_summary),
                            pi.versionName));

            final Preference privacyPref = getPreferenceScreen().findPreference(KEY_PRIVACY_POLICY);
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy"));
            // NO_HISTORY keeps the opened viewer out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // resolveActivity returns null when no activity handles ACTION_VIEW for this URL, and
            // then the item is hidden rather than left dead.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        logger.trace("");
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returns true so the click counts as handled even when startActivity
                        // throws.
                        return true;
                    }
                });
            } else {
                logger.trace("Resolve activity failed, hide privacy");
                getPreferenceScreen().removePreference(privacyPref);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (!arguments.getBoolean(ARGUMENT_SHOW_TERMS_OF_USE, false))
                getPreferenceScreen().removePreference(getPreferenceScreen().findPreference(KEY_TERMS_OF_USE));

            if (!arguments.getBoolean(ARGUMENT_SHOW_ACKNOWLEDGEMENT, false))
                getPreferenceScreen().removePreference(getPreferenceScreen().findPreference(KEY_ACKNOWLEDGEMENT));
        }

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.settings_header_about);
    }
}
