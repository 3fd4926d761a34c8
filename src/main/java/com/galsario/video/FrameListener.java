/*
 * Declares the two callbacks for decoded output, a new video format and each decoded buffer.
 * ForwardingListener relays both to an optional delegate, so a subclass can add its own work and
 * still pass frames along a chain.
 */
package com.galsario.video;

import java.nio.ByteBuffer;

/**
 * A <code>Listener</code> for {@link Decoder}.
 *
 * <p>Available format and decoded data. </p>
 */
public interface FrameListener {
    void onBuffer(Decoder decoder, Decoder.VideoBufferInfo bufferInfo, ByteBuffer data);
    void onFormat(Decoder decoder, Decoder.VideoFormat videoFormat);

    class ForwardingListener implements FrameListener {
        /**
         * A null delegate turns both callbacks into no-ops, which lets a forwarding listener end a
         * chain.
         */
        private FrameListener delegate;

        public ForwardingListener(FrameListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onBuffer(Decoder decoder, Decoder.VideoBufferInfo bufferInfo, ByteBuffer data) {
            if (delegate == null) return;
            delegate.onBuffer(decoder, bufferInfo, data);
        }

        @Override
        public void onFormat(Decoder decoder, Decoder.VideoFormat videoFormat) {
            if (delegate == null) return;
            delegate.onFormat(decoder, videoFormat);
        }
    }
}
