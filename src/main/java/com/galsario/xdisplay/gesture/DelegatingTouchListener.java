/*
 * Forwards each touch event to a replaceable listener and returns its answer, or false when no
 * delegate is set; subclasses override onTouch and call super for events they leave unhandled.
 */
package com.galsario.xdisplay.gesture;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

public class DelegatingTouchListener implements View.OnTouchListener {
    private OnTouchListener delegate;

    public DelegatingTouchListener() {

    }

    public DelegatingTouchListener(OnTouchListener delegate) {
        this.setDelegate(delegate);
    }

    public void setDelegate(OnTouchListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return this.delegate != null && delegate.onTouch(v, event);
    }
}
