/*
 * Builds the general settings screen from the preference_settings resource. The About item is
 * removed unless the fragment arguments set ARGUMENT_SHOW_ABOUT to true. The debug checkbox is
 * wired so that each change switches the logback root logger between DEBUG and INFO at once.
 * onCreate also sets the action bar title.
 */
package com.galsario.xdisplay.preference;

import androidx.annotation.Keep;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment handles general preferences.
 * <ul>
 * <li>Use {@link #ARGUMENT_SHOW_ABOUT} for include about item</li>
 * </ul>
 */
@Keep
public class FragmentGeneral extends PreferenceFragment
{
    public static final String ARGUMENT_SHOW_ABOUT = "argument_show_about";
    private static final String KEY_ABOUT = "preference_about";

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.trace("");

        addPreferencesFromResource(R.xml.preference_settings);

        // With no arguments, or the flag absent or false, the About item is removed.
        if (getArguments() == null || !getArguments().getBoolean(ARGUMENT_SHOW_ABOUT, false))
            getPreferenceScreen().removePreference(getPreferenceScreen().findPreference(KEY_ABOUT));

        // The key is the literal string "KEY_ENABLE_DEBUG", which must match the checkbox's key in
        // the XML; the cast assumes that item is a CheckBoxPreference.
        CheckBoxPreference enableDebugCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference("KEY_ENABLE_DEBUG");
        enableDebugCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                logger.trace("KEY_ENABLE_DEBUG newValue:" + newValue);
                // A CheckBoxPreference passes its new checked state as a Boolean.
                Boolean enableDebug = (Boolean)newValue;
                LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
                // Changing the root logger's level affects every logback logger that inherits its
                // level from root.
                context.getLogger("ROOT").setLevel(enableDebug? Level.DEBUG : Level.INFO);
                // Returning true accepts the change, so the preference stores the new value.
                return true;
            }
        });

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.settings_header_preferences);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        logger.trace("");
    }
}
