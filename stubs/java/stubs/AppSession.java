/*
 * Runs the app's activities as one stack of controllers on Robolectric's main looper, and the
 * phone's clock moves only when a command idles for a time, unlike a phone, whose clock runs on
 * its own.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

import ch.qos.logback.classic.LoggerContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone (a tablet) that runs the app, for RunApp: not a test of its own (no
 * "Test" in its name, so surefire skips it). The app starts as Android starts it: Robolectric
 * creates the application (AppContext.onCreate runs), then the launcher activity of the manifest,
 * or the activity named, starts; activities that the app starts follow, services are created when
 * bound. It reads commands line by line until "quit" or the end of input, and after each prints
 * the screen: the resumed activity, an open dialog and the visible views with their id names and
 * texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppSession.DEVICE)
public class AppSession {
    public static final String DEVICE = "w1280dp-h800dp-land-mdpi";
    static final String COMMANDS = "tap <id-name or text> | touch <x> <y> | drag <x1> <y1> <x2> <y2> | "
            + "doubletap <x> <y> | press <x> <y> | pinch <x> <y> <gap1> <gap2> | fingers <n> <x1> <y1> <x2> <y2> | "
            + "mouse <left|right|middle> <x> <y> | back | wait <seconds> | shot <file.png> | "
            + "pc stream <folder of JPEGs | H.264 file> | pc pause | pc resume | pc stop | usb plug | usb unplug | "
            + "debugging on | debugging off | notification | quit";
    /** The USB_STATE broadcast's action, as the phone sends it. */
    static final String USB_STATE = "android.hardware.usb.action.USB_STATE";
    /** How far apart the fingers of one hand land, in pixels. */
    static final float FINGER_SPACING = 100;

    /**
     * Unlike Android, there are no tasks: one list holds the app's activities, and activities of
     * other apps are never started.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Finished activities waiting to stop until the one beneath them is back. */
    private final List<ActivityController<? extends Activity>> closing = new ArrayList<>();
    private Application app;
    private PrintStream out;
    private final Collector collector = new Collector();
    private boolean usbConnected;

    @Test
    public void run() throws Exception {
        drive(new BufferedReader(new InputStreamReader(System.in)), System.out, System.getProperty("run.activity"));
    }

    /** The tablet's hardware H.264 decoder, up to 1920x1080, as its codec list shows it. */
    public static void addTabletDecoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.tablet.avc.decoder")
                .setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setIsEncoder(false).build())
                .build());
    }

    /** Starts the app (from the named activity, or the launcher's) and runs the commands read. */
    public void drive(BufferedReader in, PrintStream printStream, String activity) throws Exception {
        out = printStream;
        app = RuntimeEnvironment.getApplication();
        Pc.setOutput(out);
        // The display's frames (vsync) come as the phone's clock moves on; they do not move it.
        ShadowChoreographer.setPaused(true);
        addTabletDecoder();
        addDeveloperOptions();
        // The phone's user has allowed the app's notifications.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        collector.start();
        // The app's log goes to its own file only, as a phone keeps it off this terminal.
        ((LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory())
                .getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).detachAppender("console");
        String bindReal = System.setProperty("robolectric.bindRealServices", "true");
        try {
            Intent launch = activity == null || activity.isBlank()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, activityClass(activity));
            startActivity(launch);
            settle();
            printScreen();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                if (line.equals("quit")) {
                    break;
                }
                try {
                    command(line.split("\\s+"));
                } catch (Exception e) {
                    out.println("error: " + e);
                }
                settle();
                printScreen();
            }
        } finally {
            // The phone shuts down: the PC and the collector go away, and the app's activities close,
            // which unbinds its service.
            Pc.reset();
            collector.stop();
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.remove(i);
                controller.get().finish();
                controller.pause().stop().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (bindReal == null) {
                System.clearProperty("robolectric.bindRealServices");
            } else {
                System.setProperty("robolectric.bindRealServices", bindReal);
            }
        }
    }

    private void command(String[] c) throws Exception {
        switch (c[0]) {
            case "tap":
                tap(String.join(" ", java.util.Arrays.copyOfRange(c, 1, c.length)));
                break;
            case "touch":
                touch(Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[1]), Float.parseFloat(c[2]));
                break;
            case "drag":
                touch(Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3]), Float.parseFloat(c[4]));
                break;
            case "doubletap": {
                float[][] at = {{Float.parseFloat(c[1]), Float.parseFloat(c[2])}};
                fingers(at, at, 50);
                idle(100);
                fingers(at, at, 50);
                idle(ViewConfiguration.getDoubleTapTimeout());
                break;
            }
            case "press": {
                float[][] at = {{Float.parseFloat(c[1]), Float.parseFloat(c[2])}};
                fingers(at, at, ViewConfiguration.getLongPressTimeout() + 100);
                idle(ViewConfiguration.getDoubleTapTimeout());
                break;
            }
            case "pinch":
                fingers(hand(2, c[1], c[2], Float.parseFloat(c[3])), hand(2, c[1], c[2], Float.parseFloat(c[4])), 50);
                idle(ViewConfiguration.getDoubleTapTimeout());
                break;
            case "fingers": {
                int n = Integer.parseInt(c[1]);
                fingers(hand(n, c[2], c[3], FINGER_SPACING), hand(n, c[4], c[5], FINGER_SPACING), 50);
                idle(ViewConfiguration.getDoubleTapTimeout());
                break;
            }
            case "mouse":
                mouse(c[1], Float.parseFloat(c[2]), Float.parseFloat(c[3]));
                break;
            case "usb":
                usbConnected = c[1].equals("plug");
                sendUsbState();
                break;
            case "debugging":
                // One setting on a phone: Settings.Secure reads it through to Settings.Global, where
                // it moved; Robolectric keeps the two apart.
                Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, c[1].equals("on") ? 1 : 0);
                Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, c[1].equals("on") ? 1 : 0);
                if (usbConnected) {
                    // The USB link restarts with or without its debugging function.
                    sendUsbState();
                }
                break;
            case "notification":
                tapNotification();
                break;
            case "back":
                back();
                break;
            case "wait":
                waitFor((long) (Double.parseDouble(c[1]) * 1000));
                break;
            case "shot":
                shot(new File(c[1]));
                break;
            case "pc":
                pc(c);
                break;
            default:
                out.println("commands: " + COMMANDS);
        }
    }

    private void pc(String[] c) throws Exception {
        switch (c.length > 1 ? c[1] : "") {
            case "stream":
                Pc.stream(new File(c[2]));
                break;
            case "pause":
                Pc.pause();
                break;
            case "resume":
                Pc.resume();
                break;
            case "stop":
                Pc.stop();
                break;
            default:
                out.println("commands: " + COMMANDS);
        }
    }

    // Activities, as the phone's activity manager runs them

    private String activityClass(String name) throws PackageManager.NameNotFoundException {
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager());
        // Android would start the other app's activity; here the intent is only printed with what
        // it carries.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            out.println("(opens outside the app: " + intent + ")");
            printHandedOn(intent);
            return;
        }
        // Only FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP are honoured; other intent
        // flags, such as FLAG_ACTIVITY_NEW_TASK, change nothing here, unlike Android.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            clearTop(component.getClassName(), (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        }
        Activity top = top();
        if (top != null && top.getClass().getName().equals(component.getClassName())
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            stack.get(stack.size() - 1).newIntent(intent);
            return;
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent);
        next.create();
        if (next.get().isFinishing()) {
            next.destroy();
            if (previous != null) {
                previous.resume();
            }
            return;
        }
        next.start().postCreate(null).resume().visible();
        stack.add(next);
        if (previous != null) {
            previous.stop();
        }
    }

    /** Starts what the app asked for and closes what finished; true if anything changed. */
    private boolean followActivities() throws ClassNotFoundException {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
            changed = true;
        }
        changed |= takeOffFinished();
        destroyClosing();
        return changed;
    }

    /**
     * Takes the finished activities off the stack: the resumed one pauses and the one left on top
     * restarts and resumes; they stop and are destroyed only after that, in destroyClosing.
     */
    private boolean takeOffFinished() {
        boolean topFinished = !stack.isEmpty() && top().isFinishing();
        if (topFinished) {
            stack.get(stack.size() - 1).pause();
        }
        int before = closing.size();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                closing.add(stack.remove(i));
            }
        }
        if (topFinished && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
        return closing.size() > before;
    }

    private void destroyClosing() {
        for (ActivityController<? extends Activity> controller : closing) {
            controller.stop().destroy();
        }
        closing.clear();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP: the activities above a running one of that class close, and without
     * FLAG_ACTIVITY_SINGLE_TOP that one too, to start anew.
     */
    private void clearTop(String className, boolean singleTop) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(className)) {
                for (int j = stack.size() - 1; j > i || (j == i && !singleTop); j--) {
                    stack.get(j).get().finish();
                }
                takeOffFinished();
                return;
            }
        }
    }

    /** Runs what is due now until the app, its service and the PC's stream are quiet. */
    private void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            // idle runs only what is due now and leaves the clock where it is, so work the app
            // posts with a delay waits for a wait command or a gesture's idles.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = followActivities() || Pc.hasDueFrames();
            if (layoutPending()) {
                // A layout waits for the display's next frame.
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= !shadowOf(looper).isIdle();
            }
            long posts = DisplaySurface.posts();
            int reports = collector.received();
            Thread.sleep(30);
            quiet = busy || posts != DisplaySurface.posts() || reports != collector.received() ? 0 : quiet + 1;
        }
    }

    private boolean layoutPending() {
        List<View> windows = new ArrayList<>();
        if (top() != null) {
            windows.add(top().getWindow().getDecorView());
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            windows.add(dialog.getWindow().getDecorView());
        }
        for (View window : windows) {
            if (window.isLayoutRequested() || window.getWidth() == 0) {
                return true;
            }
        }
        return false;
    }

    private void waitFor(long millis) throws Exception {
        for (long left = millis; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 100)));
            followActivities();
            if (Pc.hasDueFrames()) {
                settle();
            }
        }
    }

    // Input

    private Dialog dialog() {
        Dialog open = null;
        // The last dialog shown that still shows takes all input, whatever its window; Android
        // routes each touch by window instead.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                open = d;
            }
        }
        return open;
    }

    private View window() {
        Dialog dialog = dialog();
        Activity top = top();
        return dialog != null ? dialog.getWindow().getDecorView() : top == null ? null : top.getWindow().getDecorView();
    }

    private void tap(String target) {
        View root = window();
        View view = root == null ? null : find(root, target);
        if (view == null) {
            out.println("no view \"" + target + "\" on the screen");
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        touch(x, y, x, y);
    }

    private View find(View view, String target) {
        if (!view.isShown()) {
            return null;
        }
        if (target.equals(idName(view)) || target.equalsIgnoreCase(String.valueOf(text(view)).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger down at (x1, y1), moved in steps to (x2, y2) and lifted; then the time a tap needs
     * to be told from a double tap passes.
     */
    private void touch(float x1, float y1, float x2, float y2) {
        fingers(new float[][]{{x1, y1}}, new float[][]{{x2, y2}}, 50);
        idle(ViewConfiguration.getDoubleTapTimeout());
    }

    /** n fingers side by side, spacing apart, centred on (x, y). */
    private static float[][] hand(int n, String x, String y, float spacing) {
        float[][] at = new float[n][];
        for (int i = 0; i < n; i++) {
            at[i] = new float[]{Float.parseFloat(x) + (i - (n - 1) / 2f) * spacing, Float.parseFloat(y)};
        }
        return at;
    }

    /**
     * Fingers down at from, one after another, moved together in steps to to, held there for
     * holdMillis and lifted, the last one down first; in window coordinates, on the phone's clock.
     */
    private void fingers(float[][] from, float[][] to, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        for (int i = 1; i <= from.length; i++) {
            if (i > 1) {
                idle(10);
            }
            dispatch(event(down, i == 1 ? MotionEvent.ACTION_DOWN : pointer(MotionEvent.ACTION_POINTER_DOWN, i - 1),
                    InputDevice.SOURCE_TOUCHSCREEN, 0, Arrays.copyOf(from, i)));
        }
        int steps = Arrays.deepEquals(from, to) ? 0 : 10;
        for (int step = 1; step <= steps; step++) {
            idle(10);
            float[][] at = new float[from.length][];
            for (int i = 0; i < at.length; i++) {
                at[i] = new float[]{from[i][0] + (to[i][0] - from[i][0]) * step / steps,
                        from[i][1] + (to[i][1] - from[i][1]) * step / steps};
            }
            dispatch(event(down, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 0, at));
        }
        idle(holdMillis);
        for (int i = to.length; i >= 1; i--) {
            dispatch(event(down, i == 1 ? MotionEvent.ACTION_UP : pointer(MotionEvent.ACTION_POINTER_UP, i - 1),
                    InputDevice.SOURCE_TOUCHSCREEN, 0, Arrays.copyOf(to, i)));
        }
    }

    /** A button of a mouse pressed and released at (x, y): mouse-source events with the button state. */
    private void mouse(String button, float x, float y) {
        int buttons;
        switch (button) {
            case "left":
                buttons = MotionEvent.BUTTON_PRIMARY;
                break;
            case "right":
                buttons = MotionEvent.BUTTON_SECONDARY;
                break;
            case "middle":
                buttons = MotionEvent.BUTTON_TERTIARY;
                break;
            default:
                throw new IllegalArgumentException("no mouse button " + button);
        }
        long down = SystemClock.uptimeMillis();
        float[][] at = {{x, y}};
        dispatch(event(down, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, buttons, at));
        idle(50);
        dispatch(event(down, MotionEvent.ACTION_UP, InputDevice.SOURCE_MOUSE, 0, at));
    }

    private static int pointer(int action, int index) {
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    /** A touch-screen or mouse event now, one pointer at each point of at. */
    private static MotionEvent event(long down, int action, int source, int buttons, float[][] at) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.length, properties, coords, 0, buttons,
                1, 1, 0, 0, source, 0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void dispatch(MotionEvent event) {
        Dialog dialog = dialog();
        if (dialog != null) {
            // Events go straight to the dialog's or activity's dispatchTouchEvent, skipping the
            // window manager, so touches outside a dialog still reach that dialog.
            dialog.dispatchTouchEvent(event);
        } else if (top() != null) {
            top().dispatchTouchEvent(event);
        }
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The phone's USB, settings and notifications

    /** The phone's sticky USB_STATE broadcast: the cable, and debugging as the phone's setting has it. */
    private void sendUsbState() {
        boolean adb = Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1) != 0;
        // Robolectric prints each broadcast's receivers on standard error, which a phone does not.
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            // Only the connected and adb extras are sent; the phone's own USB_STATE broadcast
            // carries more, such as configured.
            app.sendStickyBroadcast(new Intent(USB_STATE).putExtra("connected", usbConnected).putExtra("adb", adb));
        } finally {
            System.setErr(err);
        }
    }

    /** The phone's developer options: the Settings app's activity for ACTION_APPLICATION_DEVELOPMENT_SETTINGS. */
    private void addDeveloperOptions() throws PackageManager.NameNotFoundException {
        ComponentName options = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(options);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(options, filter);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** A tap on the app's latest notification: its content intent is sent. */
    private void tapNotification() throws Exception {
        List<Notification> posted = notifications();
        if (posted.isEmpty()) {
            out.println("no notification");
            return;
        }
        // Only the content intent is sent: the notification stays posted, where Android would
        // cancel one marked to auto-cancel.
        posted.get(posted.size() - 1).contentIntent.send();
    }

    /** The Back key, as Android delivers it to an app that targets SDK 34 without back callbacks. */
    private void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            // Calls onBackPressed directly, so the app's dispatchKeyEvent, onKeyDown or onKeyUp
            // never see a Back key, unlike a key press on Android.
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    // Output

    private void printScreen() {
        for (String report; (report = collector.next()) != null; ) {
            out.println(report);
        }
        Activity top = top();
        out.println("activity: " + (top == null ? "(none, the app is closed)" : top.getClass().getSimpleName()));
        if (top != null) {
            printViews(top.getWindow().getDecorView());
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.println("dialog:");
            printViews(dialog.getWindow().getDecorView());
        }
        for (Notification notification : notifications()) {
            out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** What the receiving app reads of what the app hands on: a mail's recipients, subject, text and attachments. */
    private void printHandedOn(Intent intent) {
        Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (chosen != null) {
            out.println("  chooser of: " + chosen);
            intent = chosen;
        }
        String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (to != null) {
            out.println("  to: " + String.join(", ", to));
        }
        for (String extra : new String[]{Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT}) {
            if (intent.hasExtra(extra)) {
                out.println("  " + extra.substring(extra.lastIndexOf('.') + 1).toLowerCase() + ": "
                        + String.valueOf(intent.getCharSequenceExtra(extra)).replace("\n", "\\n"));
            }
        }
        List<Uri> attachments = Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
                ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.hasExtra(Intent.EXTRA_STREAM) ? List.of(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)) : List.of();
        for (Uri uri : attachments) {
            printAttachment(uri);
        }
    }

    /** An attachment as a mail app reads it through its content URI: name and size, and a zip's entries. */
    private void printAttachment(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            cursor.moveToFirst();
            String name = cursor.getString(0);
            out.println("  attachment: " + name + " (" + cursor.getLong(1) + " bytes)");
            if (name.endsWith(".zip")) {
                try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        out.println("    " + entry.getName() + " (" + zip.transferTo(OutputStream.nullOutputStream()) + " bytes)");
                    }
                }
            }
        } catch (Exception e) {
            out.println("  attachment " + uri + " unreadable: " + e);
        }
    }

    private void printViews(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        String id = idName(view);
        CharSequence text = text(view);
        if (text != null || (id != null && (view.isClickable() || !(view instanceof ViewGroup)))) {
            StringBuilder line = new StringBuilder("  ").append(id == null ? "-" : id)
                    .append(' ').append(view.getClass().getSimpleName());
            if (text != null) {
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
            }
            out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private CharSequence text(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return text == null || text.length() == 0 ? null : text;
    }

    /** A picture of the screen: the activity's window, and an open dialog's over it. */
    private void shot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("shot: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
