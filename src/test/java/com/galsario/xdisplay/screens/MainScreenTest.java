/*
 * Robolectric tests of the main screen: the server's ready notification and its content intent,
 * the staggered standby images, Back stopping the server, the notification permission request, USB
 * state broadcasts, menu links, the USB debugging prompt, and the rating prompt with its
 * mail-the-logs path. Each test starts MainActivity through Screens, which builds and binds a
 * fresh AppService and pauses the frame clock. The tests then pump the main looper with
 * Screens.idle or waitFor while the service works on background threads. Rating tests seed
 * AppPreferences session counts before the screen starts or resumes, because the prompt is checked
 * again on each resume.
 */
package com.galsario.xdisplay.screens;

import static com.galsario.xdisplay.screens.Screens.app;
import static com.galsario.xdisplay.screens.Screens.nextStarted;
import static com.galsario.xdisplay.screens.Screens.service;
import static com.galsario.xdisplay.screens.Screens.startMain;
import static com.galsario.xdisplay.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galsario.xdisplay.FirstOOBEActivity;
import com.galsario.xdisplay.MainActivity;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.preference.PreferenceViewActivity;
import com.galsario.xdisplay.utils.thread.ThreadHelper;
import com.galsario.xdisplay.wired.free.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Puts a fresh cached pool back after every test, because holdBackgroundWork replaces
     * ThreadHelper's executor with a single thread that stays blocked until its gate opens;
     * without this, later tests could queue work behind that thread.
     */
    @After
    public void restoreExecutor() {
        ThreadHelper.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Reads the notification posted with id 1 from the shadow NotificationManager; it returns null
     * once that notification is cancelled, which the Back check relies on.
     */
    private static Notification readyNotification() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void serverStartsWithReadyNotificationThatOpensMain() throws Exception {
        // startMain grants POST_NOTIFICATIONS first, so the ready notification can post without a
        // permission prompt.
        MainActivity main = startMain().get();
        // The service starts on background threads, so the looper is pumped until both the running
        // flag and the posted notification appear, failing after 20 seconds.
        waitFor(() -> service.isRunning() && readyNotification() != null);
        assertEquals(app().getString(R.string.notification_ready_title),
                readyNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Sending the notification's PendingIntent must start MainActivity, which the shadow
        // application records as the next started activity.
        readyNotification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // the standby images start one after another
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Three seconds of looper time is enough for the last image in the sequence, image_loop4,
        // to become visible with an animation set.
        View last = main.findViewById(R.id.image_loop4);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertNotNull(last.getAnimation());

        // Back stops the server behind the progress dialog and closes
        main.onBackPressed();
        // the progress dialog shows while the server stops, and STOPPED dismisses it
        waitFor(() -> service.isStopped() && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        // With the server stopped, the notification with id 1 is gone.
        assertNull(readyNotification());
        // Back also finishes the activity once the stop is done.
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationPermissionAskedThenReadyNotificationShows() throws Exception {
        // startMainAsked skips the grant, so the activity has to request POST_NOTIFICATIONS
        // itself.
        MainActivity main = Screens.startMainAsked().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The server runs without the answer; only the notification waits for it.
        waitFor(service::isRunning);
        assertNull(readyNotification());

        // The permission is granted in the shadow before the result is delivered, so the activity
        // sees it held when it handles the callback.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> readyNotification() != null);
    }

    @Test
    public void usbStateSetsStatusAndMenuLinksOpenTheirScreens() {
        MainActivity main = startMain().get();
        // With adb and connected both true the state text reads usb_connect; the next broadcast
        // omits connected, which is then read as false and gives usb_no_connect.
        app().sendBroadcast(new Intent(MainActivity.ACTION_USB_STATE).putExtra("adb", true).putExtra("connected", true));
        // The receiver runs on the main looper, so the looper is idled before the text is read.
        Screens.idle();
        assertEquals(app().getString(R.string.usb_connect), ((TextView) main.findViewById(R.id.state)).getText().toString());
        app().sendBroadcast(new Intent(MainActivity.ACTION_USB_STATE).putExtra("adb", true));
        Screens.idle();
        assertEquals(app().getString(R.string.usb_no_connect), ((TextView) main.findViewById(R.id.state)).getText().toString());

        // nextStarted idles and pops one recorded start, so each assertion sees only the intent
        // from the click just before it.
        main.findViewById(R.id.ic_menu_help).performClick();
        assertEquals(FirstOOBEActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.ic_menu_setting).performClick();
        assertEquals(PreferenceViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.free_desc).performClick();
        assertEquals("market://details?id=com.galsario.xdisplay.wired.pro", nextStarted().getDataString());
        main.findViewById(R.id.banner_link).performClick();
        assertEquals(app().getString(R.string.problem_url), nextStarted().getDataString());
        // Only the strike-through and underline bits are kept by the mask, so this needs
        // strike-through set and underline clear and ignores all other paint flags.
        int flags = ((TextView) main.findViewById(R.id.banner_link)).getPaintFlags();
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, flags & (Paint.STRIKE_THRU_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG));
    }

    @Test
    public void usbDebuggingOffPromptOpensDeveloperSettings() {
        // ADB_ENABLED is written as 0 so the activity shows the USB debugging prompt during setup.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // An entry that resolves the developer settings action is registered in the shadow package
        // manager, so that intent has a target to start.
        ResolveInfo developerSettings = new ResolveInfo();
        developerSettings.activityInfo = new ActivityInfo();
        developerSettings.activityInfo.packageName = "com.android.settings";
        developerSettings.activityInfo.name = "DevelopmentSettings";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), developerSettings);
        startMain();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.usb_debugging_message), shadowOf(prompt).getMessage().toString());
        // press idles after the click, since the dialog hands the click on through the main
        // looper.
        Screens.press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextStarted().getAction());
    }

    /**
     * Idles so pending fragment transactions land, then finds the rating dialog by its tag;
     * returns null when no prompt is showing, so callers can assert its absence through the same
     * helper.
     */
    private static View ratingButton(MainActivity main, int id) {
        Screens.idle();
        DialogFragment rating = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_RATING");
        return rating == null ? null : rating.getView().findViewById(id);
    }

    @Test
    public void ratingPromptAtThresholdGoodOrClose() {
        AppPreferences prefs = new AppPreferences(app());
        // A count of 10 meets the starting threshold, so the prompt shows during setup.
        prefs.setSessionCount(10);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        ratingButton(main, R.id.rating_btn_good).performClick();
        assertEquals("market://details?id=" + app().getPackageName(), nextStarted().getDataString());
        // After Good the threshold becomes 20 and the session count resets to 0.
        assertEquals(20, prefs.getShowRatCount());
        assertEquals(0, prefs.getSessionCount());

        // 19 is one below the new threshold of 20, so the resume shows no prompt.
        prefs.setSessionCount(19);
        controller.pause().resume();
        assertNull(ratingButton(main, R.id.cancel));

        // At 20 the prompt shows again; Cancel opens nothing and leaves the threshold at 20.
        prefs.setSessionCount(20);
        controller.pause().resume();
        ratingButton(main, R.id.cancel).performClick();
        assertNull(nextStarted());
        assertEquals(20, prefs.getShowRatCount());
        assertNull(ratingButton(main, R.id.cancel));
    }

    @Test
    public void ratingBadSetsThresholdAndMailsZippedLogFolder() throws Exception {
        Screens.installMailApps();
        // The gate keeps the log zipping from running, so the progress dialog can be seen before
        // any mail starts.
        CountDownLatch gate = Screens.holdBackgroundWork();
        new AppPreferences(app()).setSessionCount(10);
        MainActivity main = startMain().get();
        ratingButton(main, R.id.rating_btn_bad).performClick();
        // Bad sets the threshold to 10, where Good sets 20.
        assertEquals(10, new AppPreferences(app()).getShowRatCount());
        Screens.idle();
        DialogFragment progress = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment_Email");
        assertTrue(progress.getDialog().isShowing());
        // Opening the gate lets the zipping finish; assertMailWithLogZip then waits for the
        // chooser and checks the zip's first entry.
        gate.countDown();
        Screens.assertMailWithLogZip();
    }

    @Test
    public void mailProgressRestoredAfterRecreationCancelsWithoutMail() throws Exception {
        Screens.installMailApps();
        CountDownLatch gate = Screens.holdBackgroundWork();
        new AppPreferences(app()).setSessionCount(10);
        ActivityController<MainActivity> controller = startMain();
        MainActivity before = controller.get();
        ratingButton(before, R.id.rating_btn_bad).performClick();
        Screens.idle();
        // A copy of the current configuration turned to landscape; passing it to
        // configurationChange recreates the activity.
        Configuration landscape = new Configuration(app().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        MainActivity main = controller.configurationChange(landscape).get();
        // A new instance proves the progress fragment found next was restored with the activity.
        assertNotSame(before, main);
        Screens.idle();
        DialogFragment progress = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment_Email");
        // Cancel on the restored dialog must stop the mail even though the zipping is let go
        // afterwards.
        Screens.cancelWithoutMail((ProgressDialog) progress.getDialog(), gate);
    }
}
