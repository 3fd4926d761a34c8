/*
 * Drives the app through a scripted session on a Robolectric device. It turns on JPEG mode, writes
 * one red JPEG into a frames folder and feeds AppSession two commands: stream that folder from the
 * PC, then save a screenshot. It then checks the printed screens and the screenshot's center
 * pixel.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.galsario.xdisplay.preference.AppPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** The start job: the app on MainActivity waits for the PC; its JPEG stream opens the session and shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppSession.DEVICE)
public class RunAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pcStreamOfJpegsOpensTheSessionThatShowsTheFrame() throws Exception {
        // The setting is committed before the session starts. Pc.connectIfReady refuses to connect
        // when the app asks for a video type other than the source's, and the source here is JPEG.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreferences.COMPATIBLE_MODE_JPEG_KEY, true).commit();
        File frames = folder.newFolder("frames");
        // Pc reads width and height from the JPEG's start-of-frame marker, so the decoder is told
        // 160x100.
        Bitmap red = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream os = new FileOutputStream(new File(frames, "frame0.jpg"))) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        File shot = new File(folder.getRoot(), "shot.png");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        // Each input line is one command, run in order: the stream first, so the shot captures the
        // session screen.
        new AppSession().drive(new BufferedReader(new StringReader("pc stream " + frames + "\nshot " + shot + "\n")),
                new PrintStream(printed, true), "MainActivity");

        String screens = printed.toString();
        assertTrue(screens, screens.contains("activity: MainActivity\n  ic_menu_help"));
        // The connection note followed directly by the new activity shows that the PC's start
        // message opened SessionActivity.
        assertTrue(screens, screens.contains("pc: connected\nactivity: SessionActivity"));
        byte[] png = Files.readAllBytes(shot.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        int center = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        // JPEG is lossy, so thresholds are used rather than exact equality; the hex value is
        // printed on failure.
        assertTrue(Integer.toHexString(center), Color.red(center) > 200 && Color.green(center) < 60);
    }
}
