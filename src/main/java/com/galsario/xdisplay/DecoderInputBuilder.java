/*
 * Collects a decoder type, frame width and height and a timeout through chained setters; build()
 * in the default subclass then turns them into a DecoderHook: type 1 yields a
 * DecoderInputImplNative, every other type a VideoDecodeInput, each given the same four values.
 */
package com.galsario.xdisplay;

import com.galsario.video.DecoderHook;

public abstract class DecoderInputBuilder {
    int         decoderType;
    int         width;
    int         height;
    /**
     * Fields that are never set keep Java's zero default; SessionActivity never sets the timeout,
     * so its inputs get 0.
     */
    long        timeout;

    public abstract DecoderHook build();

    public DecoderInputBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public DecoderInputBuilder setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public DecoderInputBuilder setDecoderType(int type) {
        this.decoderType = type;
        return this;
    }

    public DecoderInputBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public static class DefaultDecoderInputBuilder extends DecoderInputBuilder {

        @Override
        public DecoderHook build() {

            // type 1 (H.264) goes through the native input
            if (decoderType == 1) {
                return new DecoderInputImplNative(decoderType, width, height, timeout);
            }
            return new VideoDecodeInput(decoderType, width, height, timeout);
        }
    }
}
