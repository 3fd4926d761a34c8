package com.galsario.xdisplay.display;

import java.util.Observable;

/**
 * The session view's state: the scale and offset that place the video in the view (view px = video
 * px * scale + offset), and the zoom. Observers receive this object as the Observable.
 */
public class DisplayState extends Observable {
    float scale = 1;
    int offsetX;
    int offsetY;
    float zoom;

    void changed() {
        setChanged();
        notifyObservers();
    }

    public float getScale() {
        return scale;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public float getZoom() {
        return zoom;
    }
}
