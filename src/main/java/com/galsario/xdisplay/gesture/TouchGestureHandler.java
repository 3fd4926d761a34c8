/*
 * Translates touch gestures into remote pointer input and view changes. The constructor makes one
 * TouchGestureDetector the delegate and registers the inner listeners on it. Single-finger taps,
 * long presses, double taps and drags become pointer codes sent via InputEventUtils. A two-finger
 * pinch changes the zoom on the DisplayController, a scroll pans it, and a swipe sends a relative
 * pointer move. setViewController must be called before any pinch or scroll arrives, since those
 * listeners dereference viewController.
 */
package com.galsario.xdisplay.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.galsario.utils.gesture.MultiTouchDetector;
import com.galsario.utils.gesture.TouchGestureDetector;
import com.galsario.xdisplay.utils.InputEventUtils;

import com.galsario.xdisplay.display.DisplayController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Mouse event types: 5/6 left down/up, 8/9 right down/up, 10 pointer move
public class TouchGestureHandler extends DelegatingTouchListener {
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");
    private TouchGestureDetector detector;
    /**
     * One TapListener instance serves both the tap and the drag callbacks, so the down event it
     * stores is still available when a drag starts.
     */
    private TouchGestureDetector.OnTapListener tapListener = new TapListener();
    private TouchGestureDetector.OnDoubleTapListener clickListener = new ClickListener();
    private MultiTouchDetector.OnScaleListener scaleListener = new ScaleListener();
    private MultiTouchDetector.OnSwipeListener swipeListener = new SwipeListener();
    private MultiTouchDetector.OnScrollListener scrollListener = new ScrollListener();
    private DisplayController viewController;

    public TouchGestureHandler(Context context) {
        detector = new TouchGestureDetector(context);
        detector.setLongPressEnabled(true);
        detector.setHoverEnabled(false);
        detector.setOnTapListener(tapListener);
        detector.setOnDragListener(tapListener);

        detector.setOnDoubleTapListener(clickListener);
        detector.setOnMultiTapListener(clickListener);

        detector.setOnScaleListener(scaleListener);
        detector.setOnSwipeListener(swipeListener);
        detector.setOnScrollListener(scrollListener);

        setDelegate(detector);
    }

    public void setViewController(DisplayController viewController) {
        this.viewController = viewController;
    }

    private class TapListener extends TouchGestureDetector.SimpleOnTapListener {
        /**
         * Copy of the most recent down event, made with MotionEvent.obtain because the event
         * passed to a callback may be reused afterwards; the previous copy is recycled before it
         * is replaced.
         */
        private MotionEvent lastEvent;

        @Override
        public boolean onDown(MotionEvent e) {
            if (lastEvent != null) {
                lastEvent.recycle();
            }
            lastEvent = MotionEvent.obtain(e);
            return true;
        }

        @Override
        public boolean onLongPress(MotionEvent e) {
            // A long press becomes a right click: code 8 and then code 9 at the press position.
            InputEventUtils.sendPointer(8, (int) e.getX(), (int) e.getY(), 0);
            InputEventUtils.sendPointer(9, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }

        @Override
        public boolean onDragMove(MotionEvent e, int dx, int dy) {
            InputEventUtils.sendPointer(10, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }

        @Override
        public boolean onDragStart(MotionEvent e) {
            // The press is placed at the stored down position rather than where the drag was
            // recognised, so the drag begins where the finger first landed.
            InputEventUtils.sendPointer(5, (int) lastEvent.getX(), (int) lastEvent.getY(), 0);
            return true;
        }

        @Override
        public boolean onDragEnd(MotionEvent e) {
            InputEventUtils.sendPointer(6, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            InputEventUtils.sendPointer(5, (int) e.getX(), (int) e.getY(), 0);
            InputEventUtils.sendPointer(6, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }
    }

    private class ClickListener extends TouchGestureDetector.SimpleOnDoubleTapListener {
        // Sends a double left click
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            InputEventUtils.sendPointer(5, (int) e.getX(), (int) e.getY(), 0);
            InputEventUtils.sendPointer(6, (int) e.getX(), (int) e.getY(), 0);
            try {
                // Pauses 50 ms between the two clicks; an interruption is ignored and the second
                // click is still sent.
                Thread.sleep(50);
            } catch (Exception ex) {
            }
            InputEventUtils.sendPointer(5, (int) e.getX(), (int) e.getY(), 0);
            InputEventUtils.sendPointer(6, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }
    }

    private class ScaleListener implements MultiTouchDetector.OnScaleListener {
        /**
         * Natural log of 2, used to turn the scale ratio into a base-2 logarithm.
         */
        private final double ln2 = Math.log(2);
        private PointF focus = new PointF();
        private float startZoom;

        @Override
        public void onScaleBegin(MotionEvent event) {
            // Focus is the midpoint of the first two pointers, captured once so the whole pinch
            // zooms around the same point.
            focus.x = (event.getX(0) + event.getX(1)) / 2;
            focus.y = (event.getY(0) + event.getY(1)) / 2;
            startZoom = viewController.getStatus().getZoom();
        }

        @Override
        public void onScale(MotionEvent event, float scaleRatio) {
            try {
                // Zoom changes by 1.5 steps per doubling of the ratio: a ratio of 2 gives +1.5,
                // 0.5 gives -1.5 and 1 gives 0. The change is added to the zoom captured at
                // onScaleBegin, not to the current zoom.
                float deltaZoom = (float) ((Math.log(scaleRatio) / ln2) * 1.5);
                // A change no larger than 0.001, such as a ratio of 1, skips setZoom.
                if (Math.abs(deltaZoom) > .001) {
                    viewController.setZoom(startZoom + deltaZoom, focus.x, focus.y);
                }
            } catch (Exception ex) {
                logger.error("Failed to compute zooming\n", ex);
            }
        }

        @Override
        public void onScaleEnd(MotionEvent event) {
        }
    }

    private class ScrollListener implements MultiTouchDetector.OnScrollListener {
        @Override
        public void onScrollStart(MotionEvent event) {

        }

        @Override
        public void onScrollStop(MotionEvent event) {

        }

        @Override
        public void onScroll(MotionEvent event, float distanceX, float distanceY) {
            // The distances are negated before panning, so the view moves with the opposite sign
            // of the reported scroll distance.
            viewController.pan(-distanceX, -distanceY);
        }
    }

    private class SwipeListener implements MultiTouchDetector.OnSwipeListener {
        @Override
        public void onSwipeStart(MotionEvent event) {

        }

        @Override
        public void onSwipeStop(MotionEvent event) {
        }

        @Override
        public void onSwipe(MotionEvent e, float distanceX, float distanceY, MultiTouchDetector.Direction direction) {
            // Only the axis matching the swipe direction is sent and the other component is zero,
            // so a diagonal swipe moves along one axis only.
            switch (direction) {
                case UP:
                case DOWN:
                    InputEventUtils.sendPointerMove(0, (int) distanceY);
                    break;
                case LEFT:
                case RIGHT:
                    InputEventUtils.sendPointerMove((int) distanceX, 0);
                    break;
            }
        }
    }
}
