/*
 * Checks the free trial's time limit on a JPEG session whose PC stream is paused, so the main
 * looper's clock can jump minutes ahead while the stream stays open. Each test runs the clock with
 * runFor and finds the hint and timeout dialogs by their fragment tags through dialog, which gives
 * null until a fragment is added. The buttons then decide whether the store page opens before the
 * screen closes.
 */
package com.galsario.xdisplay.session;

import static com.galsario.xdisplay.session.Session.isRed;
import static com.galsario.xdisplay.session.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.xdisplay.preference.AppPreferences;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Pc;

/** The free trial: ten minutes a session, with a hint a minute before the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Session.SCREEN)
public class TrialTest {
    private Session session;

    @Before
    public void startSession() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        waitFor(() -> isRed(session.centre()), 0);
        // The PC pauses, so its stream lasts while the phone's clock runs on.
        Pc.pause();
    }

    @After
    public void stopPc() throws InterruptedException {
        // Runs after every test, since the @Before always opens a session.
        session.close();
    }

    private void runFor(Duration duration) {
        // Moves only the main looper's clock; the paused stream's threads are not driven by it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) session.activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null until the trial has added a fragment with that tag.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void hintWithAMinuteLeftThenTimeoutWhoseUpgradeOpensThePaidAppAndCloses() {
        // 538 seconds are two short of nine minutes, so the hint must not show yet.
        runFor(Duration.ofSeconds(538));
        assertNull(dialog("DIALOG_TIMEOUT_HINT"));
        // 538 + 2 = 540 seconds, nine minutes: one minute before the ten-minute end.
        runFor(Duration.ofSeconds(2));
        assertTrue(dialog("DIALOG_TIMEOUT_HINT").isShowing());
        dialog("DIALOG_TIMEOUT_HINT").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // 540 + 61 = 601 seconds, just past the ten minutes.
        runFor(Duration.ofSeconds(61));
        AlertDialog timeout = dialog("DIALOG_TIMEOUT");
        assertTrue(timeout.isShowing());
        session.back(timeout);
        // Back leaves the timeout dialog showing, so it can only be left by a button.
        assertTrue(timeout.isShowing());
        timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work without moving the clock.
        runFor(Duration.ZERO);
        Intent market = shadowOf(session.app).getNextStartedActivity();
        assertEquals("market://details?id=com.galsario.xdisplay.wired.pro", market.getDataString());
        assertTrue(session.activity.isFinishing());
    }

    @Test
    public void timeoutQuitClosesTheSession() {
        runFor(Duration.ofMinutes(10));
        dialog("DIALOG_TIMEOUT").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runFor(Duration.ZERO);
        // Quitting from the timeout opens no other activity.
        assertNull(shadowOf(session.app).getNextStartedActivity());
        assertTrue(session.activity.isFinishing());
    }
}
