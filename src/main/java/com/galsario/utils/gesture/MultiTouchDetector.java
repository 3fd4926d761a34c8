package com.galsario.utils.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Gestures of several fingers. A change of the fingers' spread is a scale. A move of their centre
 * past the touch slop is a scroll with two fingers and a swipe with three or more; a swipe keeps the
 * direction of its start. Distances are the previous centre less the current one, as in
 * GestureDetector's onScroll.
 */
public class MultiTouchDetector {
    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

    public interface OnScaleListener {
        void onScaleBegin(MotionEvent event);

        /**
         * @param scaleRatio the fingers' spread now over their spread when the scale began
         */
        void onScale(MotionEvent event, float scaleRatio);

        void onScaleEnd(MotionEvent event);
    }

    public interface OnScrollListener {
        void onScrollStart(MotionEvent event);

        void onScrollStop(MotionEvent event);

        void onScroll(MotionEvent event, float distanceX, float distanceY);
    }

    public interface OnSwipeListener {
        void onSwipeStart(MotionEvent event);

        void onSwipeStop(MotionEvent event);

        void onSwipe(MotionEvent e, float distanceX, float distanceY, Direction direction);
    }

    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private OnScaleListener scaleListener;
    private OnScrollListener scrollListener;
    private OnSwipeListener swipeListener;
    private MotionEvent currentEvent;
    private float startSpan;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean scrolling;
    private Direction swipeDirection;
    private boolean moved;

    public MultiTouchDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                moved = true;
                startSpan = detector.getCurrentSpan();
                if (scaleListener != null) {
                    scaleListener.onScaleBegin(currentEvent);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleListener != null) {
                    scaleListener.onScale(currentEvent, detector.getCurrentSpan() / startSpan);
                }
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scaleListener != null) {
                    scaleListener.onScaleEnd(currentEvent);
                }
            }
        });
        // A double tap and drag with one finger stays a tap and a drag.
        scaleDetector.setQuickScaleEnabled(false);
    }

    public void setOnScaleListener(OnScaleListener listener) {
        scaleListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Whether a scale, scroll or swipe has begun since the first finger of this gesture came down.
     */
    protected boolean isMoved() {
        return moved;
    }

    public void onTouchEvent(MotionEvent event) {
        currentEvent = event;
        scaleDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // The centre of the fingers that stay down.
        int skipIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float focusX = sumX / count;
        float focusY = sumY / count;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The centre jumps when a finger comes or goes, so the moves are measured anew.
                downX = lastX = focusX;
                downY = lastY = focusY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                if (!scrolling && swipeDirection == null && Math.hypot(focusX - downX, focusY - downY) > touchSlop) {
                    moved = true;
                    if (event.getPointerCount() == 2) {
                        scrolling = true;
                        if (scrollListener != null) {
                            scrollListener.onScrollStart(event);
                        }
                    } else {
                        float dx = focusX - downX;
                        float dy = focusY - downY;
                        swipeDirection = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Direction.RIGHT : Direction.LEFT)
                                : (dy > 0 ? Direction.DOWN : Direction.UP);
                        if (swipeListener != null) {
                            swipeListener.onSwipeStart(event);
                        }
                    }
                }
                if (scrolling && scrollListener != null) {
                    scrollListener.onScroll(event, lastX - focusX, lastY - focusY);
                } else if (swipeDirection != null && swipeListener != null) {
                    swipeListener.onSwipe(event, lastX - focusX, lastY - focusY, swipeDirection);
                }
                if (scrolling || swipeDirection != null) {
                    lastX = focusX;
                    lastY = focusY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling && scrollListener != null) {
                    scrollListener.onScrollStop(event);
                }
                if (swipeDirection != null && swipeListener != null) {
                    swipeListener.onSwipeStop(event);
                }
                scrolling = false;
                swipeDirection = null;
                break;
        }
    }
}
