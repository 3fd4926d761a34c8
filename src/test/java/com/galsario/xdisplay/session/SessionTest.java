/*
 * Runs the app's session end to end under Robolectric. Each test builds a Session whose
 * preferences pick the frame path (JPEG, compatible H.264, or MediaCodec when none is set), starts
 * the PC's stream of generated red frames, and polls with waitFor until the screen's centre turns
 * red, a view changes or threads end. The main looper is idled while the decoder threads run in
 * real time. Codec tests register a ShadowMediaCodec decoder whose callbacks record what the app
 * does, and the @After hook closes each session so its threads and stream do not reach the next
 * test.
 */
package com.galsario.xdisplay.session;

import static com.galsario.xdisplay.session.Session.isRed;
import static com.galsario.xdisplay.session.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.video.Decoder;
import com.galsario.video.MediaCodecDecoder;
import com.galsario.video.SurfaceRender;
import com.galsario.video.TextureViewRender;
import com.galsario.xdisplay.SessionActivity;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.wired.free.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stats.StatsOverlay;
import stubs.Pc;

/** The PC's screen on the tablet: from the PC's connect, through pause and stop, to quitting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Session.SCREEN)
public class SessionTest {
    /**
     * Set by each test that opens a session; it stays null in the StatsOverlay and SurfaceRender
     * tests, which build their parts directly.
     */
    private Session session;

    @After
    public void stopPc() throws InterruptedException {
        // Without this check the two session-less tests would fail here with a
        // NullPointerException.
        if (session != null) {
            session.close();
        }
    }

    @Test
    public void jpegSessionShowsTheFrame() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        // A step of 0 runs due main-looper work without moving the phone's clock, so only the
        // decoder's own progress can make the centre red.
        waitFor(() -> isRed(session.centre()), 0);
    }

    @Test
    public void h264CompatibleModeShowsTheFrameDecodedThroughFfmpeg() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_KEY).start(Session.h264Frames(3));
        waitFor(() -> isRed(session.centre()), 0);
    }

    @Test
    public void h264ByDefaultQueuesEachUnitToMediaCodecAndReleasesEachOutputToTheSurface() throws Exception {
        // Counts only input buffers that carry bytes; the wait expects 13, one more than the 12
        // pictures the file holds.
        AtomicInteger processed = new AtomicInteger();
        AtomicReference<Surface> target = new AtomicReference<>();
        // CodecConfig takes the input and output buffer sizes, here 1 << 16 = 65536 bytes each,
        // and the codec registered for video/avc is the one the app's decoder gets when it asks
        // for that type.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (in.hasRemaining()) {
                            processed.incrementAndGet();
                        }
                        // Each input becomes an output buffer of the same bytes, which the app
                        // must release before the codec can hand out more.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(android.media.MediaFormat format, Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        // Keeps the surface given to configure, so the assertion below can check
                        // that the decoder draws into the screen's own surface.
                        target.set(surface);
                    }
                }));
        // SPS and PPS, then 12 pictures: more than the codec's 10 output buffers, so each must be released.
        session = new Session().start(Session.h264Frames(12));
        // Steps of 40 ms move the phone's clock, so work the app posts with a delay also runs
        // while the codec is fed.
        waitFor(() -> processed.get() == 13, 40);
        // Reads the activity's private videoSurface field by reflection and requires the very
        // object the codec was configured with.
        assertEquals(ReflectionHelpers.getField(session.activity, "videoSurface"), target.get());
    }

    /** The phone's MediaCodec, counting the codecs released. */
    @Implements(MediaCodec.class)
    public static class ShadowReleaseCountingMediaCodec extends ShadowMediaCodec {
        /**
         * Static and never reset, so the tests compare counts before and after a configure rather
         * than absolute values.
         */
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void native_release() {
            released.incrementAndGet();
        }
    }

    @Test
    @Config(shadows = ShadowReleaseCountingMediaCodec.class)
    public void aCodecThatFailsOnInputIsReleasedBeforeTheNextIsMade() throws Exception {
        // configured counts configure calls: the first codec throws on every input while the count
        // is 1, and once the app makes a second codec the count reaches 2 and inputs pass.
        AtomicInteger configured = new AtomicInteger();
        AtomicInteger releasedBefore = new AtomicInteger();
        AtomicInteger releasedAtNext = new AtomicInteger();
        startH264On(new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (configured.get() == 1) {
                    throw new IllegalStateException("codec error");
                }
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                (configured.incrementAndGet() == 1 ? releasedBefore : releasedAtNext)
                        .set(ShadowReleaseCountingMediaCodec.released.get());
            }
        });
        waitFor(() -> configured.get() == 2, 40);
        assertEquals(releasedBefore.get() + 1, releasedAtNext.get());
    }

    @Test
    @Config(shadows = ShadowReleaseCountingMediaCodec.class)
    public void aCodecThatFailsToConfigureIsReleased() throws Exception {
        // Starts at -1 so the wait below cannot pass before onConfigured has run, since a real
        // count is never negative.
        AtomicInteger releasedBefore = new AtomicInteger(-1);
        startH264On(new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                releasedBefore.set(ShadowReleaseCountingMediaCodec.released.get());
                // Throwing here makes the configure call fail, so the app never gets a working
                // codec from this configuration.
                throw new IllegalArgumentException("unsupported size");
            }
        });
        // Passes once exactly one more release has been counted after the failed configure.
        waitFor(() -> releasedBefore.get() >= 0
                && ShadowReleaseCountingMediaCodec.released.get() == releasedBefore.get() + 1, 40);
    }

    private void startH264On(ShadowMediaCodec.CodecConfig.Codec codec) throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, codec));
        // No settings, so the H.264 frames go the default MediaCodec path to the codec registered
        // above.
        session = new Session().start(Session.h264Frames(3));
    }

    @Test
    public void pausedImageShowsWhileThePcPauses() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        View paused = session.activity.findViewById(R.id.session_paused);
        waitFor(() -> isRed(session.centre()), 0);
        Pc.pause();
        // The paused view comes up while the PC pauses and the wait below requires GONE, not
        // INVISIBLE, on resume.
        waitFor(() -> paused.getVisibility() == View.VISIBLE, 0);
        Pc.resume();
        waitFor(() -> paused.getVisibility() == View.GONE, 0);
    }

    @Test
    public void stopClosesDecoderAndScreenAndReleasesTheTablet() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        waitFor(() -> isRed(session.centre()), 0);
        // The wake lock is held while frames show; after the stop it must be released along with
        // the decoder threads.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Pc.stop();
        waitFor(() -> !session.threadsAlive() && !ShadowPowerManager.getLatestWakeLock().isHeld(), 0);
        assertEquals(session.app.getString(R.string.notification_ready_title), notificationTitle());
        // The screen does not close at once after the stop; it closes only after the phone's clock
        // has moved on, which the next idle of one second does.
        assertFalse(session.activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(session.activity.isFinishing());
    }

    @Test
    public void aStartWithinASecondOfTheStopKeepsTheSession() throws Exception {
        File frames = Session.jpegFrames(2);
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(frames);
        waitFor(() -> isRed(session.centre()), 0);
        Pc.stop();
        waitFor(() -> !session.threadsAlive(), 0);
        // The clock has not moved since the stop, so this new stream arrives within the second
        // before the screen would close.
        Pc.stream(frames);
        waitFor(() -> session.threadsAlive(), 0);
        // Two seconds pass without the screen closing, so the second stream cancelled the close
        // the stop had set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(session.activity.isFinishing());
        Pc.stop();
        waitFor(() -> session.activity.isFinishing(), 100);
        // Destroying the activity here makes close skip Pc.stop, since the stream has already
        // ended.
        session.controller.pause().stop().destroy();
    }

    @Test
    public void aFrameThatDoesNotDecodeIsSkipped() throws Exception {
        File frames = Session.jpegFrames(1);
        // first in name order: a start-of-frame header with no picture after it
        Files.write(new File(frames, "frame.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff,
                (byte) 0xc0, 0, 11, 8, 0, (byte) 240, 1, 64, 1, 1, 0x11, 0});
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(frames);
        // The centre can only turn red from the second frame, so the decoder has to go on after
        // the one that failed.
        waitFor(() -> isRed(session.centre()), 100);
    }

    @Test
    public void destroyedScreenClosesTheRunningVideoAndTheServiceItsThread() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        waitFor(() -> isRed(session.centre()), 0);
        // Ends the activity while frames still stream; its decoder and renderer threads must then
        // stop on their own.
        session.controller.pause().stop().destroy();
        waitFor(() -> !session.threadsAlive(), 0);

        session.service.onDestroy();
        // Only threads made after the session started count, so a handler thread left by an
        // earlier test cannot fail this one.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                thread -> !session.before.contains(thread) && thread.getName().equals("WiredXDisplayServiceHandler")), 0);
    }

    @Test
    public void backAsksToQuitAndQuitClosesTheSession() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        session.back(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button keeps the session: two seconds later the dialog is gone and the
        // screen is not finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertFalse(session.activity.isFinishing());

        session.back(null);
        assertTrue(dialog.isShowing());
        // The positive button closes the screen and stops the service.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> session.activity.isFinishing(), 100);
        assertTrue(session.service.isStopped());
    }

    @Test
    public void eachStartCountsOnceAndTheBusyNotificationReturnsToTheSession() throws Exception {
        session = new Session(AppPreferences.COMPATIBLE_MODE_JPEG_KEY).start(Session.jpegFrames(2));
        assertEquals(session.app.getString(R.string.notification_busy_title), notificationTitle());
        // Tapping the busy notification starts SessionActivity again, and the test hands that
        // intent to the open screen as the system would.
        notification().contentIntent.send();
        Intent tap = shadowOf(session.app).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), tap.getComponent().getClassName());
        session.controller.newIntent(tap);
        // The session count stays at 1 after the new intent, so a reopened screen does not count
        // as a second start.
        assertEquals(1, new AppPreferences(session.app).getSessionCount());
    }

    @Test
    public void statsOverlayShownAgainAfterPauseAddsOneSecondATick() {
        // A plain activity serves as host, and the overlay goes into its content view.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup parent = screen.findViewById(android.R.id.content);
        StatsOverlay overlay = new StatsOverlay();
        overlay.show(screen, parent, "CANVAS");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        overlay.pause();
        overlay.show(screen, parent, "CANVAS");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The overlay's text view is taken as the content view's last child, the one added by the
        // second show.
        TextView text = (TextView) parent.getChildAt(parent.getChildCount() - 1);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Time[0:01]"));
    }

    @Test
    public void aDecoderSetAfterTheSurfaceWentIsNotGivenTheOldSurface() {
        SurfaceRender render = new SurfaceRender(new TextureViewRender(new TextureView(RuntimeEnvironment.getApplication())));
        Surface surface = new Surface(new SurfaceTexture(0));
        // The surface comes and goes before a decoder is set, so the render must not keep the
        // destroyed surface for it.
        render.onSurfaceAvailable(surface);
        render.onSurfaceDestroyed(surface);
        Decoder decoder = new MediaCodecDecoder();
        render.setDecoder(decoder);
        // Reads the decoder's private surface field, which must still be null.
        assertNull(ReflectionHelpers.getField(decoder, "surface"));
    }

    private Notification notification() {
        NotificationManager manager = session.app.getSystemService(NotificationManager.class);
        // The app's notification is read under id 1.
        return shadowOf(manager).getNotification(1);
    }

    private String notificationTitle() {
        // String.valueOf turns a missing title into "null", so a missing title fails the
        // assertEquals with a message instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}

