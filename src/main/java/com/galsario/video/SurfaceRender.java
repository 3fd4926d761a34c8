/*
 * Hands the view's Surface directly to a Decoder. The surface and the decoder can arrive in either
 * order, and whichever comes second connects them. Losing the surface detaches it from the decoder
 * by passing null.
 */
package com.galsario.video;

import android.view.Surface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceRender extends RenderListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    private Surface surface;
    private Decoder decoder;

    public SurfaceRender(BaseVideoRender video) {
        super(video);
        logger.trace("");
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        logger.trace("");
        this.surface = null;
        if (decoder != null) {
            this.decoder.setSurface(null);
        }
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        super.onSurfaceAvailable(surface);
        logger.trace("");
        this.surface = surface;
        if (this.decoder != null) {
            this.decoder.setSurface(surface);
        }
    }

    /**
     * Returns this for chaining.
     */
    public SurfaceRender setDecoder(Decoder decoder) {
        this.decoder = decoder;
        if (decoder != null && surface != null) {
            decoder.setSurface(surface);
        }
        return this;
    }
}
