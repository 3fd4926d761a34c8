/*
 * Robolectric tests of the settings screens and the helpers behind them: the debug and JPEG
 * checkboxes, the About pages, Contact us mailing zipped logs, the folder zipper, the resource web
 * client and the log rollover. page() builds one PreferenceViewActivity on first use and keeps it
 * in settings, so click() and progress() work on the same activity unless a test replaces it after
 * recreation. The JPEG test redirects the Pc stub's printing into a buffer and the mail tests swap
 * ThreadHelper's executor. Both are set through static calls, so the After method puts them back.
 */
package com.galsario.xdisplay.screens;

import static com.galsario.xdisplay.screens.Screens.app;
import static com.galsario.xdisplay.screens.Screens.assertMailWithLogZip;
import static com.galsario.xdisplay.screens.Screens.holdBackgroundWork;
import static com.galsario.xdisplay.screens.Screens.installMailApps;
import static com.galsario.xdisplay.screens.Screens.nextStarted;
import static com.galsario.xdisplay.screens.Screens.service;
import static com.galsario.xdisplay.screens.Screens.startMain;
import static com.galsario.xdisplay.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.galsario.xdisplay.MainActivity;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.preference.PreferenceViewActivity;
import com.galsario.xdisplay.preference.WebViewFragment;
import com.galsario.xdisplay.utils.FileUtils;
import com.galsario.xdisplay.utils.ResourceWebViewClient;
import com.galsario.xdisplay.utils.thread.ThreadHelper;
import com.galsario.xdisplay.wired.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.Pc;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Null until page() first builds it; tests that recreate the activity assign it so later
     * lookups use the new instance.
     */
    private PreferenceViewActivity settings;

    @After
    public void restore() {
        ThreadHelper.setExecutor(Executors.newCachedThreadPool());
        Pc.setOutput(System.out);
    }

    /**
     * Idles so the preference fragment's transaction is committed, then returns whatever fragment
     * holds preference_content, which after navigation is the sub page opened last.
     */
    private PreferenceFragmentCompat page() {
        settings = settings != null ? settings : Robolectric.buildActivity(PreferenceViewActivity.class).setup().get();
        Screens.idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.preference_content);
    }

    /**
     * Idles after the click so any fragment change or dialog it triggers has landed before the
     * caller asserts.
     */
    private void click(String key) {
        page().findPreference(key).performClick();
        Screens.idle();
    }

    @Test
    public void debugBoxSetsRootLogLevelAtOnce() {
        // Logback's context is cast to reach the concrete root logger, whose level the checkbox
        // changes.
        Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
        click(AppPreferences.ENABLE_DEBUG_KEY);
        // Checking the box switches the root level to DEBUG at once, and unchecking returns it to
        // INFO.
        assertEquals(Level.DEBUG, ((ch.qos.logback.classic.Logger) root).getLevel());
        click(AppPreferences.ENABLE_DEBUG_KEY);
        assertEquals(Level.INFO, ((ch.qos.logback.classic.Logger) root).getLevel());
    }

    /** The PC streams JPEG pictures; it connects only once the app asks the native side for JPEG video. */
    @Test
    public void jpegBoxSendsVideoTypeAtOnceAndOnMainResume() throws Exception {
        // The PrintStream flushes on each line, so the buffer holds what Pc printed as soon as it
        // returns.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Pc.setOutput(new PrintStream(printed, true));
        File pictures = new File(app().getCacheDir(), "pictures");
        pictures.mkdirs();
        // One picture file in a pictures folder under the cache, for Pc.stream to send.
        Files.write(new File(pictures, "a.jpg").toPath(),
                new byte[]{-1, -40, -1, -64, 0, 17, 8, 0, 16, 0, 16, 3, 0, 0, 0, 0});
        ActivityController<MainActivity> main = startMain();
        waitFor(service::isRunning);
        Pc.stream(pictures);
        // While the box is unchecked the app has not asked for JPEG video, so the stub prints that
        // it is not connecting.
        assertTrue(printed.toString().contains("not connecting"));

        // Clicking the box sends the video type at once, so the Pc already streaming connects
        // without any restart.
        click(AppPreferences.COMPATIBLE_MODE_JPEG_KEY);
        assertTrue(((CheckBoxPreference) page().findPreference(AppPreferences.COMPATIBLE_MODE_JPEG_KEY)).isChecked());
        assertTrue(printed.toString().contains("pc: connected"));

        // Pc is stopped and the box unchecked, then true is written straight into the shared
        // preferences, so only the MainActivity resume can pass the setting on.
        Pc.stop();
        click(AppPreferences.COMPATIBLE_MODE_JPEG_KEY);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(AppPreferences.COMPATIBLE_MODE_JPEG_KEY, true).commit();
        // Cleared so the next check sees only output printed after the resume.
        printed.reset();
        main.pause().resume();
        Pc.stream(pictures);
        assertTrue(printed.toString().contains("pc: connected"));
    }

    @Test
    public void aboutShowsVersionPoliciesAndAcknowledgements() throws Exception {
        // Opens the About sub page; page() now returns it, so preference_version is found there.
        click("preference_about");
        assertEquals(app().getString(R.string.about_version_summary, "1.1.0.3"),
                page().findPreference("preference_version").getSummary().toString());
        // Each row holds a preference key, the URL its web view must load and the action bar title
        // it must set.
        String[][] pages = {{"preference_privacy_policy", app().getString(R.string.pp_url), app().getString(R.string.about_privacy_policy_title)},
                {"preference_terms_of_use", app().getString(R.string.tos_url), app().getString(R.string.about_terms_of_service_title)}};
        for (String[] entry : pages) {
            click(entry[0]);
            // The web page sits in its own fragment found by tag, not in preference_content.
            Fragment web = settings.getSupportFragmentManager().findFragmentByTag(WebViewFragment.WEBVIEW_FRAGMENT_TAG);
            assertEquals(entry[1], shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl());
            assertEquals(entry[2], settings.getSupportActionBar().getTitle().toString());
            // Back pops the web fragment, so the next row's key is found on the About page again.
            settings.onBackPressed();
        }
        click("preference_acknowledgement");
        // The acknowledgements page takes preference_content itself, unlike the tagged web
        // fragment.
        Fragment acknowledgements = settings.getSupportFragmentManager().findFragmentById(R.id.preference_content);
        WebView bundled = acknowledgements.getView().findViewById(R.id.acknowledgement_webview);
        assertEquals("file:///android_asset/acknowledgements.html", shadowOf(bundled).getLastLoadedUrl());
        // Opening and closing the asset shows the bundled HTML that the web view loads is really
        // packaged.
        app().getAssets().open("acknowledgements.html").close();
        assertEquals(app().getString(R.string.about_acknowledgements_title), settings.getSupportActionBar().getTitle().toString());
    }

    /**
     * The contact progress dialog lives in the preference page's child fragment manager, not the
     * activity's, so it is looked up through page().
     */
    private DialogFragment progress() {
        Screens.idle();
        return (DialogFragment) page().getChildFragmentManager().findFragmentByTag("ProgressDialogFragment_Email");
    }

    @Test
    public void contactUsMailsZippedLogFolderAfterProgress() throws Exception {
        installMailApps();
        CountDownLatch gate = holdBackgroundWork();
        click("preference_contactus");
        // With the zipping held, the progress dialog shows and no mail has started yet.
        assertTrue(progress().getDialog().isShowing());
        assertNull(nextStarted());
        gate.countDown();
        assertMailWithLogZip();
        // Once the mail has started the progress fragment is removed.
        assertNull(progress());
    }

    @Test
    public void contactProgressRestoredWithItsPageAfterRecreationCancelsWithoutMail() throws Exception {
        installMailApps();
        CountDownLatch gate = holdBackgroundWork();
        ActivityController<PreferenceViewActivity> controller = Robolectric.buildActivity(PreferenceViewActivity.class).setup();
        settings = controller.get();
        click("preference_contactus");
        // recreate builds a new activity; settings is replaced so page() and progress() search the
        // restored page, where the dialog must have come back with its fragment.
        settings = controller.recreate().get();
        Screens.cancelWithoutMail((ProgressDialog) progress().getDialog(), gate);
    }

    @Test
    public void zipTakesAFolderWhole() throws Exception {
        // A temporary folder holding a subfolder old with one file a.log; the subfolder is what
        // gets zipped.
        File folder = Files.createTempDirectory("logs").toFile();
        File old = new File(folder, "old");
        old.mkdir();
        Files.write(new File(old, "a.log").toPath(), new byte[]{1});
        File zip = new File(folder, "out.zip");
        FileUtils.zipFiles(List.of(old), zip.getPath());
        try (ZipInputStream entries = new ZipInputStream(new FileInputStream(zip))) {
            // The first entry is named a.log with no folder prefix, so the files of a zipped
            // folder land at the zip's top level.
            assertEquals("a.log", entries.getNextEntry().getName());
        }
    }

    @Test
    public void resourceRequestThatNamesNoResourceFailsAlone() {
        // Both URLs use the resource scheme, one with a name that is not a number and one with a
        // number that names no resource; each must return null alone without throwing.
        WebView view = new WebView(app());
        ResourceWebViewClient client = new ResourceWebViewClient();
        assertNull(client.shouldInterceptRequest(view, "resource:///page"));
        assertNull(client.shouldInterceptRequest(view, "resource:///12345"));
    }

    @Test
    public void logRollsOverIntoTheLogFolder() {
        // Keeps the last RollingFileAppender attached to the root logger; when an appender of
        // another type follows, the earlier match is kept.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        RollingFileAppender<?> appender = null;
        for (Iterator<?> it = root.iteratorForAppenders(); it.hasNext(); ) {
            Object next = it.next();
            appender = next instanceof RollingFileAppender ? (RollingFileAppender<?>) next : appender;
        }
        ((TimeBasedRollingPolicy<?>) appender.getRollingPolicy()).getTimeBasedFileNamingAndTriggeringPolicy()
                .setCurrentTime(System.currentTimeMillis() + 2 * 24 * 3600_000L);
        // The naming policy's clock was moved 2 × 24 × 3,600,000 = 172,800,000 ms, two days ahead,
        // so this error makes the appender roll the current file over to a dated name.
        root.error("a day later");
        // Lists the folder holding the active log file, which is where the rolled file lands.
        String[] names = new File(appender.getFile()).getParentFile().list();
        // A rolled name is xdisplay.log followed by a date of four, two and two digits; the
        // listing is used as the failure message.
        assertTrue(Arrays.toString(names), Arrays.stream(names).anyMatch(name -> name.matches("xdisplay\\.log\\.\\d{4}-\\d{2}-\\d{2}")));
    }

    @Test
    public void contactUsCancelDismissesWithoutMail() throws Exception {
        installMailApps();
        CountDownLatch gate = holdBackgroundWork();
        click("preference_contactus");
        Screens.cancelWithoutMail((ProgressDialog) progress().getDialog(), gate);
        // After Cancel the progress fragment is gone as well as its dialog.
        assertNull(progress());
    }
}
