/*
 * Drives SessionActivity under Robolectric with hand-built MotionEvents sent to the session parent
 * view, advancing the main looper's clock between events so gesture timeouts fire in virtual time.
 * startSession binds AppService through the shadow application, builds the activity and sizes its
 * display controller; send() builds each event, and sent() formats what Pc.mouseEvents() returns.
 * Each test plays one gesture and compares the mouse events and the display state it leaves.
 */
package com.galsario.xdisplay.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.galsario.xdisplay.AppService;
import com.galsario.xdisplay.SessionActivity;
import com.galsario.xdisplay.display.DisplayController;
import com.galsario.xdisplay.display.DisplayState;
import com.galsario.xdisplay.wired.free.R;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.Pc;

/**
 * Touches on the session screen, as SessionActivity wires them: its mouse-button listener and
 * gesture handler on the parent view, and its display controller. The video (1920x1080) is
 * fitted into a 960x600 view, so a view point (x, y) is the PC point (2x, 2(y - 30)).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTouchTest {
    private View parent;
    private DisplayController controller;
    private long downTime;

    /** The mouse events the PC received, each "button x,y". */
    private static List<String> sent() {
        return Pc.mouseEvents().stream().map(e -> e[0] + " " + e[1] + "," + e[2]).collect(Collectors.toList());
    }

    @Before
    public void startSession() {
        Pc.reset();
        // The system's part, binding AppService, is played by the shadow application.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        // The activity's bindService is answered with this service's binder, so it talks to the
        // instance built just above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AppService.class), service.onBind(null));
        // setup() takes the activity through create, start and resume, so the view exists before
        // it is looked up.
        SessionActivity activity = Robolectric.buildActivity(SessionActivity.class).setup().get();
        parent = activity.findViewById(R.id.session_parent);
        // What the renderer tells the controller once the video and the view have sizes.
        controller = ReflectionHelpers.getField(activity, "displayController");
        controller.setVideoSize(1920, 1080);
        controller.setViewSize(960, 600);
    }

    /** Sends one event after ms; xy holds each finger's x and y, the last finger is the one that acts. */
    private void touch(int action, long ms, float... xy) {
        send(action, ms, InputDevice.SOURCE_TOUCHSCREEN, 0, xy);
    }

    /** Sends one event of the source, with the buttons held, after ms. */
    private void send(int action, long ms, int source, int buttons, float... xy) {
        // Idling first runs any timed messages due within ms, such as gesture timeouts, and moves
        // uptimeMillis forward so the event time shows the delay.
        idle(ms);
        long now = SystemClock.uptimeMillis();
        // Later events of the gesture carry this down time, so event time minus down time is the
        // gesture's length, e.g. 1000 for the long press.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer actions name the acting finger by index in the bits above
        // ACTION_POINTER_INDEX_SHIFT; with three fingers the index is 2, the last one.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // The arguments after coords are meta state 0, the held buttons, x and y precision 1,
        // device 0, edge flags 0, the source and flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, buttons, 1, 1, 0, 0, source, 0);
        parent.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        // The finger stays down 50 ms, well below the long-press timeout.
        touch(MotionEvent.ACTION_UP, 50, x, y);
    }

    /** Two fingers 200 apart around (cx, cy), spread to 250, where the scale begins, and then to 500. */
    private void pinchOut(float cx, float cy) {
        touch(MotionEvent.ACTION_DOWN, 0, cx - 100, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN, 10, cx - 100, cy, cx + 100, cy);
        touch(MotionEvent.ACTION_MOVE, 10, cx - 125, cy, cx + 125, cy);
        // From the 250 spacing where scaling begins to 500 the span doubles, the factor 2 and zoom
        // 1.5 that the pinch test expects.
        touch(MotionEvent.ACTION_MOVE, 10, cx - 250, cy, cx + 250, cy);
        touch(MotionEvent.ACTION_POINTER_UP, 10, cx - 250, cy, cx + 250, cy);
        touch(MotionEvent.ACTION_UP, 10, cx - 250, cy);
    }

    @Test
    public void tapIsLeftClickAtThePcPoint() {
        tap(100, 130);
        assertEquals(List.of(), sent());
        idle(400);
        // Nothing is sent at the up; the click comes only after the 400 ms idle, and (100, 130)
        // maps to (200, 200).
        assertEquals(List.of("5 200,200", "6 200,200"), sent());
    }

    @Test
    public void mouseRightClickGoesToThePcAndAFingerTapStaysALeftClick() {
        send(MotionEvent.ACTION_DOWN, 0, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_SECONDARY, 100, 130);
        send(MotionEvent.ACTION_UP, 50, InputDevice.SOURCE_MOUSE, 0, 100, 130);
        // The mouse's events are sent at once, before any idle, unlike the finger tap that
        // follows.
        assertEquals(List.of("8 200,200", "9 200,200"), sent());
        tap(100, 130);
        idle(400);
        assertEquals(List.of("8 200,200", "9 200,200", "5 200,200", "6 200,200"), sent());
    }

    @Test
    public void doubleTapIsTwoLeftClicks() {
        tap(100, 130);
        idle(100);
        tap(100, 130);
        idle(400);
        // A second tap 100 ms after the first still gives two plain click pairs, the same as two
        // single taps.
        assertEquals(List.of("5 200,200", "6 200,200", "5 200,200", "6 200,200"), sent());
    }

    @Test
    public void longPressIsRightClick() {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 130);
        // Held 1000 ms, longer than the long-press timeout, before lifting.
        touch(MotionEvent.ACTION_UP, 1000, 100, 130);
        idle(400);
        assertEquals(List.of("8 200,200", "9 200,200"), sent());
    }

    @Test
    public void dragPressesWhereTheFingerLandedMovesAndReleases() {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 130);
        touch(MotionEvent.ACTION_MOVE, 20, 200, 130);
        touch(MotionEvent.ACTION_MOVE, 20, 300, 230);
        touch(MotionEvent.ACTION_UP, 20, 300, 230);
        idle(400);
        // Each point maps by (2x, 2(y - 30)): the press at the landing point (200, 200), the moves
        // at (400, 200) and (600, 400), the release at the last point.
        assertEquals(List.of("5 200,200", "10 400,200", "10 600,400", "6 600,400"), sent());
    }

    @Test
    public void pinchZoomsTheViewAroundTheFingers() {
        DisplayState state = controller.getStatus();
        pinchOut(480, 300);
        // One doubling is 1.5 zoom units and twice the fitted scale; the PC point (960, 540)
        // between the fingers stays under them.
        assertEquals(1.5f, state.getZoom(), 0.01f);
        // The span doubles, so zoom is 1.5 and scale 0.5 * 2 = 1; the tolerance of 2 allows for
        // rounding across the move steps.
        assertEquals(1.0f, state.getScale(), 0.01f);
        assertEquals(480 - 960, state.getOffsetX(), 2);
        assertEquals(300 - 540, state.getOffsetY(), 2);
        idle(400);
        assertEquals(List.of(), sent());
    }

    @Test
    public void twoFingerScrollPansTheView() {
        DisplayState state = controller.getStatus();
        touch(MotionEvent.ACTION_DOWN, 0, 300, 300);
        touch(MotionEvent.ACTION_POINTER_DOWN, 10, 300, 300, 500, 300);
        touch(MotionEvent.ACTION_MOVE, 10, 330, 320, 530, 320);
        touch(MotionEvent.ACTION_MOVE, 10, 350, 340, 550, 340);
        touch(MotionEvent.ACTION_POINTER_UP, 10, 350, 340, 550, 340);
        touch(MotionEvent.ACTION_UP, 10, 350, 340);
        idle(400);
        // Both fingers move +30,+20 then +20,+20, so the offset goes from (0, 30) by (50, 40);
        // their spacing stays 200, so the scale is unchanged.
        assertEquals(50, state.getOffsetX());
        assertEquals(30 + 40, state.getOffsetY());
        assertEquals(0.5f, state.getScale(), 0);
        assertEquals(List.of(), sent());
    }

    @Test
    public void threeFingerSwipeScrollsThePcAlongItsAxis() {
        touch(MotionEvent.ACTION_DOWN, 0, 300, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN, 10, 300, 400, 400, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN, 10, 300, 400, 400, 400, 500, 400);
        // Upward, drifting a little to the right.
        touch(MotionEvent.ACTION_MOVE, 10, 305, 350, 405, 350, 505, 350);
        touch(MotionEvent.ACTION_MOVE, 10, 310, 300, 410, 300, 510, 300);
        touch(MotionEvent.ACTION_POINTER_UP, 10, 310, 300, 410, 300, 510, 300);
        touch(MotionEvent.ACTION_POINTER_UP, 10, 310, 300, 410, 300);
        touch(MotionEvent.ACTION_UP, 10, 310, 300);
        idle(400);
        // Each 50 px upward move of all three fingers gives one event with 0,50: the 5 px sideways
        // drift is dropped, and the view's offset stays 0.
        assertEquals(List.of("11 0,50", "11 0,50"), sent());
        assertEquals(0, controller.getStatus().getOffsetX());
    }

    @Test
    public void tapAfterZoomAndPanMapsThroughTheNewScaleAndOffset() {
        pinchOut(480, 300);
        // The pinch leaves offset (-480, -240) at scale 1, and this pan moves it by (-100, 50).
        controller.pan(-100, 50);
        // Offset (-580, -190), scale 1.
        tap(420, 310);
        idle(400);
        // (420 + 580) / 1 = 1000 and (310 + 190) / 1 = 500.
        assertEquals(List.of("5 1000,500", "6 1000,500"), sent());
    }
}
