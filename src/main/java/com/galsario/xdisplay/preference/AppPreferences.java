/*
 * Wraps the application's default SharedPreferences with one typed getter or setter per setting,
 * and each getter supplies its own default when the key was never written. The public key
 * constants are also the keys of preferences on the settings screen, where SettingsFragment looks
 * two of them up, so the preference XML and these strings must stay identical. Setters write
 * through apply(), which updates the in-memory values at once and saves to disk in the background.
 */
package com.galsario.xdisplay.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galsario.xdisplay.utils.DeviceInfo;

public class AppPreferences {

    public static final String TRACKING_KEY = "KEY_TRACKING";

    public static final String RUN_BACKGROUND_KEY = "KEY_RUN_BACKGROUND";

    public static final String DISABLE_SCREEN_DIM_KEY = "KEY_DISABLE_SCREEN_DIM";

    public static final String DEVICE_NAME_KEY = "KEY_DEVICE_NAME";

    public static final String ENABLE_DEBUG_KEY = "KEY_ENABLE_DEBUG";

    public static final String COMPATIBLE_MODE_KEY = "KEY_COMPATIBLE_MODE";

    public static final String COMPATIBLE_MODE_JPEG_KEY = "KEY_COMPATIBLE_MODE_JPEG";

    private static final String FIRST_RUN_KEY = "KEY_IS_FIRST_RUN";

    private static final String SESSION_COUNT_KEY = "KEY_SESSION_COUNT";

    private static final String RATING_ENABLE_KEY = "KEY_RATING_ENABLE";

    private static final String RATING_LATER_FACTOR_KEY = "KEY_RATING_LATER_FACTOR";

    private static final String SHOW_RAT_COUNT_KEY = "KEY_SHOW_RAT_COUNT";

    private static final String UUID_KEY = "KEY_UUID";

    private static final String POLICY_KEY = "KEY_POLICY";

    private SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Every AppPreferences built in the same app shares this one store, so a value set through
        // one instance is seen by all.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getDeviceName() {
        // With no stored name, the default is the serial model name with its spaces removed and
        // its ends trimmed, so "Model X 2" becomes "ModelX2". The default is computed on every
        // call, even when a stored value exists.
        return preferences.getString(DEVICE_NAME_KEY,
                DeviceInfo.getSerialModelName().replace(" ", "").trim());
    }

    public int getRatingLaterFactor() {
        return preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
    }

    public int getSessionCount() {
        return preferences.getInt(SESSION_COUNT_KEY, 0);
    }

    public int getShowRatCount() {
        return preferences.getInt(SHOW_RAT_COUNT_KEY, 10);
    }

    public String getUuid() {
        return preferences.getString(UUID_KEY, "");
    }

    public boolean isDisableScreenDim() {
        return preferences.getBoolean(DISABLE_SCREEN_DIM_KEY, true);
    }

    public boolean isLegacyMode() {
        // Returns false whatever is stored, since no key backs this setting.
        return false;
    }

    public boolean isCompatibleMode() {
        return preferences.getBoolean(COMPATIBLE_MODE_KEY, false);
    }

    public boolean isCompatibleModeJpeg() {
        return preferences.getBoolean(COMPATIBLE_MODE_JPEG_KEY, false);
    }

    public boolean isEnableDebug() {
        return preferences.getBoolean(ENABLE_DEBUG_KEY, false);
    }

    public boolean isRatingEnabled() {
        return preferences.getBoolean(RATING_ENABLE_KEY, true);
    }

    public boolean isRunBackground() {
        return preferences.getBoolean(RUN_BACKGROUND_KEY, true);
    }

    public boolean isTracking() {
        return preferences.getBoolean(TRACKING_KEY, true);
    }

    public boolean isFirstRun() {
        return preferences.getBoolean(FIRST_RUN_KEY, true);
    }

    public boolean isPolicyPending() {
        return preferences.getBoolean(POLICY_KEY, true);
    }

    public void setDeviceName(String deviceName) {
        // Null and empty names are ignored and the previous value is kept. A name made only of
        // spaces passes this check and is stored as an empty string after trim.
        if (!TextUtils.isEmpty(deviceName)) {
            preferences.edit().putString(DEVICE_NAME_KEY, deviceName.trim()).apply();
        }
    }

    public void setRatingEnabled(boolean enabled) {
        preferences.edit().putBoolean(RATING_ENABLE_KEY, enabled).apply();
    }

    public void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean(FIRST_RUN_KEY, firstRun).apply();
    }

    public void incrementRatingLaterFactor() {
        // Uses the same default of 1 as getRatingLaterFactor, so the first call stores 2.
        int factor = preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
        preferences.edit().putInt(RATING_LATER_FACTOR_KEY, factor + 1).apply();
    }

    public void setSessionCount(int count) {
        preferences.edit().putInt(SESSION_COUNT_KEY, count).apply();
    }

    public void setPolicyPending(boolean pending) {
        preferences.edit().putBoolean(POLICY_KEY, pending).apply();
    }

    public void setShowRatCount(int count) {
        preferences.edit().putInt(SHOW_RAT_COUNT_KEY, count).apply();
    }

    public void setUuid(String uuid) {
        preferences.edit().putString(UUID_KEY, uuid).apply();
    }

    public void setTracking(boolean tracking) {
        preferences.edit().putBoolean(TRACKING_KEY, tracking).apply();
    }
}
