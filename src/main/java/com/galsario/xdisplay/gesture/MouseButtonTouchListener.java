/*
 * Turns mouse-sourced touch events into pointer codes sent through InputEventUtils.sendPointer and
 * passes everything else to the wrapped delegate. Button changes are found by comparing the
 * event's button state with the state kept from the previous mouse event. When no button changed
 * and the source is not a stylus, down, up, cancel and move actions are mapped to left press, left
 * release and pointer move. The method returns true when a code was sent, otherwise the delegate's
 * answer.
 */
package com.galsario.xdisplay.gesture;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.galsario.xdisplay.utils.InputEventUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MouseButtonTouchListener extends DelegatingTouchListener {
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");
    /**
     * Button bitmask from the previous mouse event; it is updated on every mouse event, so each
     * press or release is reported once.
     */
    private int lastButtonState;

    public MouseButtonTouchListener(OnTouchListener delegate) {
        super(delegate);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (InputEventUtils.hasFlag(event.getSource(), InputDevice.SOURCE_MOUSE)) {
            int buttonState = event.getButtonState();
            // Bits set now but not before are new presses, and bits set before but not now are
            // releases; for example, last 0b01 and now 0b10 gives pressed 0b10 and released 0b01.
            int pressedButtons = buttonState & ~lastButtonState;
            int releasedButtons = lastButtonState & ~buttonState;
            logger.trace("buttonState:{} pressedButtons:{} releasedButtons:{} lastButtonState:{}", buttonState, pressedButtons, releasedButtons, lastButtonState);
            lastButtonState = buttonState;
            // Mouse event types: 5/6 left down/up, 14/15 middle down/up, 8/9 right down/up
            int type = -1;
            if ((pressedButtons & MotionEvent.BUTTON_PRIMARY) != 0) {
                type = 5;
            }
            if ((pressedButtons & MotionEvent.BUTTON_TERTIARY) != 0) {
                type = 14;
            }
            if ((pressedButtons & MotionEvent.BUTTON_SECONDARY) != 0) {
                type = 8;
            }

            if ((releasedButtons & MotionEvent.BUTTON_PRIMARY) != 0) {
                type = 6;
            }
            if ((releasedButtons & MotionEvent.BUTTON_TERTIARY) != 0) {
                type = 15;
            }
            if ((releasedButtons & MotionEvent.BUTTON_SECONDARY) != 0) {
                type = 9;
            }
            if (type != -1) {
                logger.trace("type:" + type);
                InputEventUtils.sendPointer(type, (int) event.getX(), (int) event.getY(), 0);
                handled = true;
            }
            logger.trace(
                    "deviceId:" + event.getDeviceId()
                    + " X:" + event.getX()
                    + " Y:" + event.getY()
                    + " action:" + event.getActionMasked()
                    + " (" + InputEventUtils.motionActionToString(event) + ")"
                    + " source:" + event.getSource()
                    + " (" + InputEventUtils.sourceToString(event.getSource()) + ")"
                    + " pointerCount:" + event.getPointerCount()
                    + " pressure:" + event.getPressure()
            );
            // Fallback for mouse events with no button change, such as plain moves; stylus events
            // skip it and go to the delegate.
            if (!handled && !InputEventUtils.hasFlag(event.getSource(), InputDevice.SOURCE_STYLUS)) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        logger.trace("ACTION_DOWN");
                        InputEventUtils.sendPointer(5, (int) event.getX(), (int) event.getY(), 0);
                        handled = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // Cancel is mapped to the same left release as up, closing the press sent on
                    // ACTION_DOWN.
                    case MotionEvent.ACTION_UP:
                        logger.trace("ACTION_UP | ACTION_CANCEL");
                        InputEventUtils.sendPointer(6, (int) event.getX(), (int) event.getY(), 0);
                        handled = true;
                        break;
                    case MotionEvent.ACTION_HOVER_MOVE:
                    case MotionEvent.ACTION_MOVE:
                        logger.trace("ACTION_MOVE | ACTION_HOVER_MOVE");
                        // Batched historical samples are replayed oldest first, before the current
                        // position, so movement recorded between frames is not dropped.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            InputEventUtils.sendPointer(10, (int) event.getHistoricalX(i), (int) event.getHistoricalY(i), 0);
                        }
                        InputEventUtils.sendPointer(10, (int) event.getX(), (int) event.getY(), 0);
                        handled = true;
                        break;
                }
            }
        }
        return handled || super.onTouch(v, event);
    }

}
