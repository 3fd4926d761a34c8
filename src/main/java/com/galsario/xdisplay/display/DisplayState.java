package com.galsario.xdisplay.display;

import java.util.Observable;

/**
 * The session view's state: the video size, the scale and offset that place the video in the view
 * (view px = video px * scale + offset), and the zoom. Observers receive this object as the
 * Observable.
 */
public class DisplayState extends Observable {
    int width;
    int height;
    float scale = 1;
    int offsetX;
    int offsetY;
    float zoom;

    void changed() {
        setChanged();
        notifyObservers();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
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
