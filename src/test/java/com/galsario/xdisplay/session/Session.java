package com.galsario.xdisplay.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.galsario.xdisplay.AppService;
import com.galsario.xdisplay.SessionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AppSession;
import stubs.Pc;

/**
 * A session as the app runs one: AppService started, the PC (stubs.Pc) streaming frames that the
 * test makes, and the SessionActivity that the service opens when the PC connects. The screen is
 * 320x240, the size of the frames.
 */
final class Session {
    static final String SCREEN = "w320dp-h240dp-land-mdpi";
    static final int WIDTH = 320;
    static final int HEIGHT = 240;
    /** The colour of the frames the PC sends. */
    static final int RED = 0xffd02020;

    final Application app = RuntimeEnvironment.getApplication();
    final AppService service;
    /** Threads that ran before the session: those of earlier tests. */
    final Set<Thread> before = Thread.getAllStackTraces().keySet();
    ActivityController<SessionActivity> controller;
    SessionActivity activity;

    /** Creates the service as the system does, with the named settings turned on. */
    Session(String... settings) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppSession.addTabletDecoder();
        for (String key : settings) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
        }
        service = Robolectric.buildService(AppService.class).create().get();
        // The system's part, binding AppService, is played by the shadow application.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppService.class), service.onBind(null));
    }

    /** The PC streams the file, the server starts, and the session screen opens as the service asks. */
    Session start(File stream) throws Exception {
        Pc.stream(stream);
        service.startVideo();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 0);
        assertEquals(SessionActivity.class.getName(), started[0].getComponent().getClassName());
        controller = Robolectric.buildActivity(SessionActivity.class, started[0]).setup();
        activity = controller.get();
        return this;
    }

    /**
     * Runs the main looper until the condition holds while background threads work, moving the
     * phone's clock on by stepMillis each round.
     */
    static void waitFor(BooleanSupplier condition, long stepMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Stops what the test left running: the PC's stream, and with it the decoders' threads. */
    void close() throws InterruptedException {
        if (activity != null && !activity.isDestroyed() && service.isVideoStarted()) {
            Pc.stop();
            waitFor(() -> !threadsAlive(), 0);
        }
        Pc.reset();
    }

    /** True while a decoder, input or renderer thread of this session runs. */
    boolean threadsAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.isAlive()
                    && List.of("Codec", "Input", "CodecInput", "CodecOutput", "CanvasRender").contains(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Presses Back on the dialog if one shows, else on the session screen. */
    void back(Dialog dialog) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(event);
            } else {
                activity.dispatchKeyEvent(event);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour at the centre of the screen, as drawn now. */
    int centre() {
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
    }

    static boolean isRed(int color) {
        return Math.abs(((color >> 16) & 0xff) - 0xd0) < 24 && ((color >> 8) & 0xff) < 60 && (color & 0xff) < 60;
    }

    /** A folder with red JPEG frames, made with Bitmap.compress. */
    static File jpegFrames(int count) throws IOException {
        File folder = Files.createTempDirectory("jpeg").toFile();
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(RED);
        for (int i = 0; i < count; i++) {
            try (OutputStream out = new FileOutputStream(new File(folder, "frame" + i + ".jpg"))) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return folder;
    }

    /** An H.264 Annex-B file of red frames, the first an IDR picture with SPS and PPS. */
    static File h264Frames(int count) throws IOException {
        Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
        // RED in full-range YCbCr, as jcodec keeps samples: value - 128.
        int[] yuv = {84, 97, 218};
        for (int plane = 0; plane < 3; plane++) {
            java.util.Arrays.fill(picture.getPlaneData(plane), (byte) (yuv[plane] - 128));
        }
        H264Encoder encoder = H264Encoder.createH264Encoder();
        File file = File.createTempFile("frames", ".h264");
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < count; i++) {
                ByteBuffer data = encoder.encodeFrame(picture, ByteBuffer.allocate(WIDTH * HEIGHT * 3)).getData();
                out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
            }
        }
        return file;
    }
}
