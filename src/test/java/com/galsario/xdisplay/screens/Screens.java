package com.galsario.xdisplay.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.galsario.xdisplay.AppService;
import com.galsario.xdisplay.MainActivity;
import com.galsario.xdisplay.utils.thread.ThreadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppSession;

/** Test helpers shared by the screen tests. */
final class Screens {
    static AppService service;

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper for a frame: with the frames paused, a layout pass holds the looper's
     * other messages until the next frame.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static ActivityController<MainActivity> startMain() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return startMainAsked();
    }

    /** Starts MainActivity; the system's part, binding AppService, is played by the shadow application. */
    static ActivityController<MainActivity> startMainAsked() {
        AppSession.addTabletDecoder();
        // frames come as the clock moves, so that the standby images' endless animation lets the looper idle
        ShadowChoreographer.setPaused(true);
        service = Robolectric.buildService(AppService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AppService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Cancel on the mail's progress dialog closes it, and no mail follows once the zipping is let go. */
    static void cancelWithoutMail(ProgressDialog dialog, CountDownLatch gate) throws InterruptedException {
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        gate.countDown();
        Thread.sleep(200);
        assertNull(nextStarted());
    }

    static Intent nextStarted() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Holds the app's background work (the log zipping) until the returned gate opens. */
    static CountDownLatch holdBackgroundWork() {
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        ThreadHelper.setExecutor(executor);
        return gate;
    }

    /** Two mail apps, so that the app offers a chooser. */
    static void installMailApps() throws ReflectiveOperationException {
        // each test has a files folder of its own, and FileProvider keeps the first one's roots
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (String name : new String[]{"mail.one", "mail.two"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Compose";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("application/octet-stream"), info);
        }
    }

    /** Waits for the mail chooser and checks that it attaches the zipped log folder through the FileProvider. */
    static void assertMailWithLogZip() throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Uri zip = ((Intent) started[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app().getPackageName() + ".provider", zip.getAuthority());
        // the provider's "log" path is the log folder
        File file = new File(new File(app().getExternalFilesDir(null), "log"), zip.getPath().substring("/log/".length()));
        try (ZipInputStream entries = new ZipInputStream(new FileInputStream(file))) {
            assertEquals("xdisplay.log", entries.getNextEntry().getName());
        }
    }
}
