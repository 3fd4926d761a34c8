/*
 * Maps local pointer coordinates into remote coordinates and forwards them through
 * AppJNI.sendMouse. It also formats key actions, motion actions and input source bit masks as
 * readable strings for logging. The offset and scale are static state shared by all callers:
 * setOffset and setScale write them and sendPointer reads them on each call, so they must be set
 * before pointers are sent and they apply to every later send.
 */
package com.galsario.xdisplay.utils;

import android.graphics.PointF;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.xdisplay.AppJNI;

@SuppressWarnings("unused")
public class InputEventUtils {

    /**
     * scaleFactor is 0 until setScale is called, and the division in toRemotePoint needs it to be
     * nonzero.
     */
    private static float scaleFactor;
    private static int offsetX;
    private static int offsetY;

    public static final int CODE_16388 = 0x00004004;
    public static final int CODE_16389 = 0x00004005;
    public static final int CODE_16390 = 0x00004006;
    public static final int CODE_16391 = 0x00004007;
    public static final int CODE_16392 = 0x00004008;

    public static final int KEY_CODE_96 = 0x000000060;
    public static final int KEY_CODE_80 = 0x000000050;
    public static final int KEY_CODE_81 = 0x000000051;
    public static final int KEY_SOFT_LEFT = 1;
    public static final int KEY_SOFT_RIGHT = 2;
    public static final int KEY_BACK = 4;
    public static final int KEY_CALL = 5;
    public static final int KEY_ENDCALL = 6;
    public static final int KEY_0 = 7;
    public static final int KEY_1 = 8;
    public static final int KEY_2 = 9;
    public static final int KEY_3 = 10;
    public static final int KEY_4 = 11;
    public static final int KEY_5 = 12;
    public static final int KEY_6 = 13;
    public static final int KEY_7 = 14;
    public static final int KEY_8 = 15;
    public static final int KEY_9 = 16;
    public static final int KEY_STAR = 17;
    public static final int KEY_POUND = 18;

    public static final int KEY_CODE_64 = 0x000000040;
    public static final int KEY_CODE_65 = 0x000000041;
    public static final int KEY_CODE_66 = 0x000000042;
    public static final int KEY_CODE_32 = 32;
    public static final int KEY_CODE_112 = 112;
    public static final int KEY_CODE_113 = 113;
    public static final int KEY_CODE_114 = 114;
    public static final int KEY_CODE_256 = 256;
    public static final int KEY_F8 = 0x0000008A;
    public static final int KEY_F9 = 0x0000008B;

    public static final int FLAG_4096 = 0x00001000;

    public static final int FLAG_BIT30 = 0x40000000;
    public static final int FLAG_BIT31 = 0x80000000;

    public static final int SOURCE_ID_16387 = 0x00004003;
    public static final int SOURCE_POINTER_ID = 0x00004001;
    public static final int SOURCE_STYLUS = 0x00004002;

    /**
     * Appends the label and a separating space only when all bits of flag are set, so the result
     * can end with a space.
     */
    private static void appendIfFlag(StringBuilder b, final int state, final int flag, final String msg) {
        if (hasFlag(state, flag)) {
            b.append(msg).append(" ");
        }
    }

    public static final String keyActionToString(KeyEvent event) {
        final String action;
        // An unknown action code gives an empty string rather than throwing.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                action = "DOWN";
                break;
            case KeyEvent.ACTION_UP:
                action = "UP";
                break;
            case KeyEvent.ACTION_MULTIPLE:
                action = "MULTIPLE";
                break;
            default:
                action = "";
                break;
        }
        return action;
    }

    public static final String motionActionToString(MotionEvent motionEvent) {
        // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
        // pointer changed; unlisted actions give an empty string.
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        final String act;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                act = "DOWN";
                break;
            case MotionEvent.ACTION_UP:
                act = "UP";
                break;
            case MotionEvent.ACTION_MOVE:
                act = "MOVE";
                break;
            case MotionEvent.ACTION_CANCEL:
                act = "CANCEL";
                break;
            case MotionEvent.ACTION_SCROLL:
                act = "SCROLL";
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                act = "HOVER_MOVE";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                act = "POINTER_DOWN";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                act = "POINTER_UP";
                break;
            default:
                act = "";
                break;
        }
        return act;
    }

    /**
     * Removes the offset, then divides by the scale. Example: offset 100,50 and scale 2 turn local
     * 300,250 into remote 100,100.
     */
    private static PointF toRemotePoint(float x, float y) {
        float remoteX = (x - (float) offsetX) / scaleFactor;
        float remoteY = (y - (float) offsetY) / scaleFactor;
        return new PointF(remoteX, remoteY);
    }

    public static void sendPointer(int action, int x, int y, int pointerId) {
        // Any exception from the conversion or the native call is printed and dropped, so callers
        // get no failure signal.
        try {
            final PointF remotePoint = toRemotePoint(x, y);

            // The cast truncates toward zero, so 99.9 is sent as 99.
            AppJNI.sendMouse(action, (int) remotePoint.x, (int) remotePoint.y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the coordinates unchanged, without the offset and scale conversion that sendPointer
     * applies.
     */
    public static void sendPointerMove(int x, int y) {
        AppJNI.sendMouse(11, x, y);
    }

    public static final String sourceToString(int source) {
        StringBuilder b = new StringBuilder();

        // Each constant whose bits are all present in source is listed, so a composite source such
        // as SOURCE_MOUSE also lists the SOURCE_CLASS_POINTER class bit it contains.
        appendIfFlag(b, source, InputDevice.SOURCE_CLASS_BUTTON, "SOURCE_CLASS_BUTTON");
        appendIfFlag(b, source, InputDevice.SOURCE_CLASS_POINTER, "SOURCE_CLASS_POINTER");
        appendIfFlag(b, source, InputDevice.SOURCE_CLASS_TRACKBALL, "SOURCE_CLASS_TRACKBALL");
        appendIfFlag(b, source, InputDevice.SOURCE_CLASS_POSITION, "SOURCE_CLASS_POSITION");

        appendIfFlag(b, source, InputDevice.SOURCE_KEYBOARD, "SOURCE_KEYBOARD");
        appendIfFlag(b, source, InputDevice.SOURCE_DPAD, "SOURCE_DPAD");
        appendIfFlag(b, source, InputDevice.SOURCE_TOUCHSCREEN, "SOURCE_TOUCHSCREEN");
        appendIfFlag(b, source, InputDevice.SOURCE_MOUSE, "SOURCE_MOUSE");
        appendIfFlag(b, source, InputDevice.SOURCE_TRACKBALL, "SOURCE_TRACKBALL");
        appendIfFlag(b, source, InputDevice.SOURCE_TOUCHPAD, "SOURCE_TOUCHPAD");
        appendIfFlag(b, source, InputDevice.SOURCE_CLASS_JOYSTICK, "SOURCE_CLASS_JOYSTICK");
        appendIfFlag(b, source, InputDevice.SOURCE_GAMEPAD, "SOURCE_GAMEPAD");
        appendIfFlag(b, source, InputDevice.SOURCE_JOYSTICK, "SOURCE_JOYSTICK");
        appendIfFlag(b, source, InputEventUtils.SOURCE_STYLUS, "SOURCE_STYLUS");

        // A source that matches no constant, such as 0, gives SOURCE_UNKNOWN.
        return b.length() != 0 ? b.toString() : "SOURCE_UNKNOWN";
    }

    /**
     * The offset is in local pixels and is subtracted before scaling; it stays in effect until it
     * is set again.
     */
    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * @param scale factor that offset-corrected local coordinates are divided by
     */
    public static void setScale(float scale) {
        scaleFactor = scale;
    }

    /**
     * True only when every bit of flag is set in value, so a flag of 0 matches any value.
     */
    public static final boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
}
