/*
 * Drives a TextureView. Its SurfaceTexture listener wraps the texture in a Surface for the base
 * class and reports view sizes. applyViewTransform sets a scale-then-translate matrix on the view.
 */
package com.galsario.video;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureViewRender extends BaseVideoRender implements TextureView.SurfaceTextureListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    private TextureView textureView;
    private Surface surface;


    @Override
    protected void applyViewTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotate) {
        if (viewWidth == 0 || viewHeight == 0) {
            logger.debug("view:{}x{} invalid", viewWidth, viewHeight);
            return;
        }
        if (videoWidth == 0 || videoHeight == 0) {
            logger.debug("video:{}x{} invalid", videoWidth, videoHeight);
            return;
        }
        logger.debug("view:{}x{} video:{}x{}@{}", viewWidth, viewHeight, videoWidth, videoHeight, rotate);

        // Same ratio as in the SurfaceView renderer: the video size at the requested scale divided
        // by the view size.
        float scaleX = (videoWidth * getScale()) / viewWidth;
        float scaleY = (videoHeight * getScale()) / viewHeight;

        // The matrix is scaled about the origin first and the offsets are added afterwards, so
        // offsets are in view pixels and are not scaled. setScale replaces whatever transform the
        // fetched matrix held.
        Matrix matrix = textureView.getTransform(null);
        matrix.setScale(scaleX, scaleY, 0, 0);
        matrix.postTranslate(getOffsetX(), getOffsetY());

        textureView.setTransform(matrix);
        textureView.invalidate();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The wrapper Surface created here is the one released in onSurfaceTextureDestroyed; it is
        // attached before the size is set, so surface callbacks run before the first transform.
        this.surface = new Surface(surface);
        attachSurface(this.surface);
        setViewSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        detachSurface(this.surface);
        // Released only after listeners were told it is gone. Returning true lets TextureView
        // release the SurfaceTexture. A renderer made for a later session on a view whose texture
        // was already up never got a surface of its own.
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        setViewSize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // NOP
    }

    public TextureViewRender(TextureView view) {
        super();
        logger.trace("");
        this.textureView = view;
        // Replaces any listener already set on the view.
        this.textureView.setSurfaceTextureListener(this);
    }
}
