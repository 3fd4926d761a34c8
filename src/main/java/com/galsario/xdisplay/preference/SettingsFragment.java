/*
 * Runs the root settings screen. Tapping About pushes AboutFragment. Tapping Contact Us starts a
 * MailViewModel job whose Resource updates drive a progress dialog and, on success, hand LogMailer
 * an email with device details and an optional attachment. The contactViewModel field,
 * emailObserver and cancelListener tie the dialog's cancel button to that job, and
 * restoreProgressDialog rewires them when the fragment is recreated while the dialog is showing.
 * Two switches act as soon as they change: debug logging sets the logback root level, and the JPEG
 * option passes a video type to AppJNI.
 */
package com.galsario.xdisplay.preference;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import androidx.annotation.NonNull;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.galsario.xdisplay.AppContext;
import com.galsario.xdisplay.AppJNI;
import com.galsario.xdisplay.LogMailer;
import com.galsario.xdisplay.dialog.EmailProgressDialog;
import com.galsario.xdisplay.mail.Resource;
import com.galsario.xdisplay.wired.free.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mail.MailViewModel;
import mail.MailViewModelFactory;

public class SettingsFragment extends PreferenceFragmentCompat {
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    private static final String ABOUT_PREF_KEY = "preference_about";
    private static final String CONTACT_PREF_KEY = "preference_contactus";

    /**
     * ViewModelProvider returns the same instance for this fragment on every lookup, so each
     * assignment refers to the one job.
     */
    private MailViewModel contactViewModel;

    /**
     * The view model is kept in a field so that cancelListener can cancel a running job. The field
     * stays null until the first tap on Contact Us, or until a restored progress dialog is found.
     */
    private void startContactEmail() {
        contactViewModel = new ViewModelProvider(this, new MailViewModelFactory())
                .get(MailViewModel.class);
        // Registering the same observer again with the same owner on later taps has no further
        // effect, so results are not delivered twice.
        contactViewModel.result.observe(SettingsFragment.this, emailObserver);
        AppContext ctx = (AppContext) getActivity().getApplicationContext();
        // The job gets the directory that holds the app's log file, and its result data is later
        // treated as a file path.
        contactViewModel.start(ctx.getLogFile().getParentFile());
    }

    private Observer<Resource<String>> emailObserver = new Observer<Resource<String>>() {
        @Override
        @SuppressWarnings("ConstantConditions")
        public void onChanged(Resource<String> resource) {
            switch (resource.status) {
                case LOADING:
                    // LOADING can arrive again after a restore; showProgressDialog does nothing
                    // while the dialog already exists.
                    showProgressDialog();
                    break;
                case SUCCESS:
                    dismissProgressDialog("ProgressDialogFragment_Email");

                    Locale locale = Locale.getDefault();
                    String subject = getString(R.string.contact_email_subject,
                            new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date()));
                    // These values fill the placeholders of contact_email_body in this order, so
                    // the string resource and the argument list must change together.
                    String body = getString(R.string.contact_email_body,
                            getString(R.string.app_title),
                            "1.1.0.3",
                            10100030,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            Build.PRODUCT,
                            Build.DEVICE,
                            Build.HARDWARE,
                            locale.getLanguage(),
                            locale.getCountry());
                    // An empty or null path means no attachment, and null is passed in place of a
                    // File.
                    LogMailer.sendLogMail(getActivity(), body, false, subject, TextUtils.isEmpty(resource.data) ? null : new File(resource.data));
                    break;
                default:
                    // Any status other than LOADING and SUCCESS only closes the dialog.
                    dismissProgressDialog("ProgressDialogFragment_Email");
                    break;
            }
        }
    };

    private void dismissProgressDialog(String tag) {
        logger.trace("tag:{}", tag);
        try {
            // The child fragment manager is the one showProgressDialog adds to, so this tag lookup
            // finds that dialog.
            DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    private void restoreProgressDialog(Bundle savedInstanceState) {
        logger.trace("");
        if (savedInstanceState == null) return;
        // Copy email listener
        DialogFragment emailDialog = (DialogFragment) getChildFragmentManager().findFragmentByTag("ProgressDialogFragment_Email");
        // A restored dialog comes back without its listener, because a listener set by a method
        // call is not part of saved fragment state.
        if (emailDialog != null) {
            ((EmailProgressDialog) emailDialog).setNegativeListener(cancelListener);
            // The mail job outlives the fragment in its ViewModel: cancel and the result reach it again.
            contactViewModel = new ViewModelProvider(this, new MailViewModelFactory()).get(MailViewModel.class);
            contactViewModel.result.observe(this, emailObserver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // super.onCreate has already restored the child fragments, which is what lets the saved
        // dialog be found here.
        restoreProgressDialog(savedInstanceState);
        // Runs after super.onCreate has built the preference screen through onCreatePreferences.
        initUI();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_settings, rootKey);

    }

    private void initUI() {
        Preference pref;
        PreferenceGroup group = getPreferenceScreen();
        // Each key must exist in preference_settings; otherwise findPreference returns null and
        // setting the listener throws.
        pref = group.findPreference(ABOUT_PREF_KEY);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.trace("KEY_ABOUT");
                SettingsFragment.this.getParentFragmentManager().beginTransaction()
                        .replace(R.id.preference_content, new AboutFragment())
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        });

        pref = group.findPreference(CONTACT_PREF_KEY);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.trace("KEY_CONTACTUS");
                startContactEmail();
                return true;
            }
        });

        // The debug and JPEG switches are found by AppPreferences' public keys, which the
        // preference XML must use as well.
        pref = (CheckBoxPreference) getPreferenceScreen().findPreference(AppPreferences.ENABLE_DEBUG_KEY);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.trace("KEY_ENABLE_DEBUG newValue:" + newValue);
                Boolean enable = (Boolean) newValue;
                ((LoggerContext) LoggerFactory.getILoggerFactory())
                        .getLogger(Logger.ROOT_LOGGER_NAME)
                        .setLevel(enable ? Level.DEBUG : Level.INFO);
                return true;
            }
        });

        pref = getPreferenceScreen().findPreference(AppPreferences.COMPATIBLE_MODE_JPEG_KEY);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                boolean isJPEG = (Boolean) newValue;
                // The native side gets 0 when JPEG is chosen and 1 otherwise. Returning true
                // stores the new value.
                if (isJPEG) {
                    AppJNI.initVideoType(0);
                } else {
                    AppJNI.initVideoType(1);
                }
                return true;
            }
        });
    }

    public void showProgressDialog() {
        logger.trace("");
        try {
            FragmentManager fm = getChildFragmentManager();
            DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("ProgressDialogFragment_Email");
            if (dialog != null) {
                logger.trace("still show, go skip");
                return;
            }

            // The message and button text travel in the dialog's arguments, which survive
            // recreation, unlike the listener.
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.connect_email));
            args.putString("NegativeButton", getString(R.string.cancel_button));
            EmailProgressDialog progressDialog = new EmailProgressDialog();
            progressDialog.setNegativeListener(cancelListener);
            progressDialog.setArguments(args);
            // Not cancelable, so Back and outside taps leave it open; only the negative button or
            // dismissProgressDialog closes it.
            progressDialog.setCancelable(false);
            progressDialog.show(fm, "ProgressDialogFragment_Email");
            // Runs the show transaction right away, so a LOADING that arrives next finds the
            // dialog by its tag and skips.
            fm.executePendingTransactions();
        } catch (Exception ignored) {
        }
    }

    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A restored dialog may be cancelled before the view model was created again
            if (contactViewModel != null) {
                contactViewModel.cancel();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("");
        // Runs again when Back returns from About, putting this screen's title back.
        final ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_header_preferences);
        }
    }
}
