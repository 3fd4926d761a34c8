/*
 * Defines the four stages a hook is called with for a Decoder: open, format lookup, buffer
 * processing and close. ForwardingHook is a base that passes each stage to an optional delegate,
 * so a subclass overrides only the stages it needs. With no delegate, open and close do nothing
 * and the two queries return null.
 */
package com.galsario.video;

import annotation.Forwarded;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface DecoderHook {
    void open(@NonNull Decoder decoder);

    Decoder.VideoFormat getFormat(@NonNull Decoder decoder);

    Decoder.VideoBufferInfo processBuffer(@NonNull Decoder decoder, @NonNull ByteBuffer buffer);

    void close(@NonNull Decoder decoder);

    class ForwardingHook implements DecoderHook {
        /**
         * May be null; every method below checks it before forwarding.
         */
        private DecoderHook delegate;

        public ForwardingHook(DecoderHook delegate) {
            this.delegate = delegate;
        }

        @Forwarded
        @Override
        public void open(@NonNull Decoder decoder) {
            if (delegate == null) return;
            delegate.open(decoder);
        }

        @Forwarded
        @Override
        public Decoder.VideoFormat getFormat(@NonNull Decoder decoder) {
            // Returns null for "no format" when there is no delegate, so callers must handle a
            // null result.
            return (delegate == null) ? null : delegate.getFormat(decoder);
        }

        @Forwarded
        @Override
        public Decoder.VideoBufferInfo processBuffer(@NonNull Decoder decoder, @NonNull ByteBuffer buffer) {
            // Returns null when there is no delegate, meaning no buffer info was produced.
            return (delegate == null) ? null : delegate.processBuffer(decoder, buffer);
        }

        @Forwarded
        @Override
        public void close(@NonNull Decoder decoder) {
            if (delegate == null) return;
            delegate.close(decoder);
        }
    }
}
