package com.galsario.xdisplay.session;

import static com.galsario.xdisplay.session.Session.isRed;
import static com.galsario.xdisplay.session.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsario.xdisplay.preference.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.DisplaySurface;
import stubs.Pc;

/** The PC's screen on the tablet: JPEG and H.264 sessions, from the PC's connect to the frame shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Session.SCREEN)
public class SessionTest {
    @After
    public void stopPc() {
        Pc.reset();
    }

    @Test
    public void jpegSessionShowsTheFrame() throws Exception {
        Session session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        waitFor(() -> isRed(session.centre()), 0);
    }

    @Test
    public void h264CompatibleModeShowsTheFrameDecodedThroughFfmpeg() throws Exception {
        Session session = new Session(AppPreferences.COMPATIBLE_MODE_KEY).start(Session.h264Frames(3));
        waitFor(() -> isRed(session.centre()), 0);
    }
}
