/*
 * Drives a SurfaceView: SurfaceHolder callbacks pass surface creation, destruction and size to the
 * base class, and applyViewTransform scales and moves the view itself.
 */
package com.galsario.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceViewRender extends BaseVideoRender implements SurfaceHolder.Callback {
    private final Logger logger = LoggerFactory.getLogger("ST-Video");
    private SurfaceView surfaceView;

    @Override
    protected void applyViewTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotate) {
        if (viewWidth == 0 || viewHeight == 0) {
            logger.debug("view:{} x {} invalid", viewWidth, viewHeight);
            return;
        }

        if (videoWidth == 0 || videoHeight == 0) {
            logger.debug("video:{} x {} invalid", videoWidth, videoHeight);
            return;
        }

        logger.debug("view:{} x {} video:{} x {} @{}", viewWidth, viewHeight, videoWidth, videoHeight, rotate);

        // The view is scaled relative to its own size to show the video at the requested scale.
        // For example, a video 1920 wide at scale 0.5 in a view 1080 wide gives scaleX 960/1080,
        // about 0.889.
        float scaleX = (videoWidth * getScale()) / viewWidth;
        float scaleY = (videoHeight * getScale()) / viewHeight;

        surfaceView.setTranslationX(getOffsetX());
        surfaceView.setTranslationY(getOffsetY());
        // The pivot sits at the top-left, so scaling keeps that corner fixed and the translation
        // alone places it.
        surfaceView.setPivotX(0);
        surfaceView.setPivotY(0);
        surfaceView.setScaleX(scaleX);
        surfaceView.setScaleY(scaleY);

        surfaceView.invalidate();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setViewSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        attachSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        detachSurface(holder.getSurface());
    }

    public SurfaceViewRender(SurfaceView view) {
        super();
        logger.trace("");
        surfaceView = view;
        view.getHolder().addCallback(this);
    }
}
