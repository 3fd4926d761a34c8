/*
 * Implements DecoderHook by passing open, getFormat, processBuffer and close straight to a wrapped
 * hook, so subclasses can override single steps and still reach it. With a null delegate, open and
 * close do nothing and the other two return null.
 */
package com.galsario.xdisplay;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.galsario.video.Decoder;
import com.galsario.video.DecoderHook;

import java.nio.ByteBuffer;

public class DecoderInputForwarder implements DecoderHook {
    private DecoderHook delegate;

    public DecoderInputForwarder(DecoderHook delegate) {
        this.delegate = delegate;
    }

    @Override
    @CallSuper
    public void open(@NonNull Decoder decoder) {
        if (delegate != null) {
            delegate.open(decoder);
        }
    }

    @Override
    @CallSuper
    public Decoder.VideoFormat getFormat(@NonNull Decoder decoder) {
        if (delegate != null) {
            return delegate.getFormat(decoder);
        }
        return null;
    }

    @Override
    public Decoder.VideoBufferInfo processBuffer(@NonNull Decoder decoder, @NonNull ByteBuffer videoBuffer) {
        if (delegate != null) {
            return delegate.processBuffer(decoder, videoBuffer);
        }
        return null;
    }

    @Override
    @CallSuper
    public void close(@NonNull Decoder decoder) {
        if (delegate != null) {
            delegate.close(decoder);
        }
    }
}
