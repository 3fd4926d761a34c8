package com.galsario.utils.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells the gestures of a touch view apart. One finger gives taps, double taps, long presses and
 * drags through the framework's GestureDetector; several fingers give scales, scrolls and swipes
 * as a MultiTouchDetector, and a quick tap of several fingers that do not move is a multi tap.
 * Once a second finger comes down, the gesture stays a multi-finger one until every finger lifts.
 */
public class TouchGestureDetector extends MultiTouchDetector implements View.OnTouchListener {

    public interface OnTapListener {
        boolean onDown(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onLongPress(MotionEvent e);

        /**
         * A finger moved past the touch slop; e is the first move.
         */
        boolean onDragStart(MotionEvent e);

        boolean onDragMove(MotionEvent e, int dx, int dy);

        boolean onDragEnd(MotionEvent e);
    }

    public interface OnDoubleTapListener {
        boolean onDoubleTap(MotionEvent e);
    }

    public static class SimpleOnTapListener implements OnTapListener {
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onLongPress(MotionEvent e) {
            return false;
        }

        public boolean onDragStart(MotionEvent e) {
            return false;
        }

        public boolean onDragMove(MotionEvent e, int dx, int dy) {
            return false;
        }

        public boolean onDragEnd(MotionEvent e) {
            return false;
        }
    }

    public static class SimpleOnDoubleTapListener implements OnDoubleTapListener {
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }

    private final GestureDetector gestureDetector;
    private OnTapListener tapListener;
    private OnTapListener dragListener;
    private OnDoubleTapListener doubleTapListener;
    private OnDoubleTapListener multiTapListener;
    private boolean hoverEnabled = true;
    private boolean multiTouch;
    private boolean dragging;

    public TouchGestureDetector(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return tapListener != null && tapListener.onDown(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return tapListener != null && tapListener.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onLongPress(e);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (multiTouch || dragListener == null) {
                    return false;
                }
                if (!dragging) {
                    dragging = true;
                    dragListener.onDragStart(e2);
                }
                return dragListener.onDragMove(e2, (int) -distanceX, (int) -distanceY);
            }
        });
    }

    public void setLongPressEnabled(boolean enabled) {
        gestureDetector.setIsLongpressEnabled(enabled);
    }

    /**
     * With hover on, a hover move (a stylus or mouse above the screen) goes to the drag listener as
     * a move.
     */
    public void setHoverEnabled(boolean enabled) {
        hoverEnabled = enabled;
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    public void setOnDragListener(OnTapListener listener) {
        dragListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public void setOnMultiTapListener(OnDoubleTapListener listener) {
        multiTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            return hoverEnabled && dragListener != null && dragListener.onDragMove(event, 0, 0);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            multiTouch = true;
            // A second finger ends a drag, so the button is not left pressed.
            if (dragging) {
                dragging = false;
                dragListener.onDragEnd(event);
            }
        }
        onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                dragging = false;
                dragListener.onDragEnd(event);
            }
            if (action == MotionEvent.ACTION_UP && multiTouch && !isMoved() && multiTapListener != null
                    && event.getEventTime() - event.getDownTime() < ViewConfiguration.getDoubleTapTimeout()) {
                multiTapListener.onDoubleTap(event);
            }
        }
        return true;
    }
}
