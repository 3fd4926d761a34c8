package com.galsario.xdisplay.display;

import java.util.Observer;

/**
 * Places the video in the session view. The video is fitted into the view keeping its aspect and
 * centred; zoom and pan move it from there. Each change is told to the observers of the state.
 */
public class DisplayController {
    private final DisplayState state = new DisplayState();
    private int videoWidth;
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;
    private float fitScale = 1;

    public void addObserver(Observer observer) {
        state.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        state.deleteObserver(observer);
    }

    public DisplayState getStatus() {
        return state;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        fit();
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        fit();
    }

    /**
     * A new size drops zoom and pan. Until both sizes are known the video stays unscaled at 0,0.
     */
    private void fit() {
        if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            fitScale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
            state.zoom = 0;
            state.scale = fitScale;
            state.offsetX = Math.round((viewWidth - videoWidth * fitScale) / 2);
            state.offsetY = Math.round((viewHeight - videoHeight * fitScale) / 2);
            state.changed();
        }
    }

    /**
     * Each 1.5 of zoom doubles the fitted scale; zoom 0 is the fit. The video point under the focus
     * stays under it.
     */
    public void setZoom(float zoom, float focusX, float focusY) {
        float scale = (float) (fitScale * Math.pow(2, zoom / 1.5));
        state.offsetX = Math.round(focusX - (focusX - state.offsetX) * scale / state.scale);
        state.offsetY = Math.round(focusY - (focusY - state.offsetY) * scale / state.scale);
        state.scale = scale;
        state.zoom = zoom;
        state.changed();
    }

    public void pan(float dx, float dy) {
        state.offsetX += Math.round(dx);
        state.offsetY += Math.round(dy);
        state.changed();
    }
}
