/*
 * Passes format changes from the decoder to a renderer: each new format sets the renderer's video
 * size and rotation. Decoded buffers and surface events cause nothing beyond trace logs. The
 * constructor registers this object as the renderer's surface callback, so the renderer passed in
 * must be non-null.
 */
package com.galsario.video;

import android.view.Surface;

import annotation.Forwarded;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderListener implements FrameListener, BaseVideoRender.SurfaceCallback {
    private final BaseVideoRender renderer;
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    protected RenderListener(BaseVideoRender renderer) {
        logger.trace("");
        this.renderer = renderer;
        this.renderer.setSurfaceCallback(this);
    }

    @Override
    @Forwarded
    public void onFormat(Decoder decoder, Decoder.VideoFormat videoFormat) {
        // Width and height go to the renderer as received, together with the format's rotation
        // value.
        renderer.setVideoSize(videoFormat.width, videoFormat.height);
        renderer.setRotation(videoFormat.rotate);
    }

    @Override
    public void onBuffer(Decoder decoder, Decoder.VideoBufferInfo bufferInfo, ByteBuffer data) {
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        logger.trace("");
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        logger.trace("");
    }
}
