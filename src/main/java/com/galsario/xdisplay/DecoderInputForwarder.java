package com.galsario.xdisplay;

import b.i_2;
import b.m0_2;

import com.galsario.video.Decoder;
import com.galsario.video.DecoderHook;

import java.nio.ByteBuffer;

/**
 * Passes every call to the delegate. With a null delegate, open and close do nothing, and
 * getFormat and processBuffer return null, which callers must accept.
 */
public class DecoderInputForwarder implements DecoderHook {
    private DecoderHook delegate;

    public DecoderInputForwarder(DecoderHook delegate) {
        this.delegate = delegate;
    }

    @Override
    @i_2
    public void open(@m0_2 Decoder decoder) {
        if (delegate != null) {
            delegate.open(decoder);
        }
    }

    @Override
    @i_2
    public Decoder.VideoFormat getFormat(@m0_2 Decoder decoder) {
        if (delegate != null) {
            return delegate.getFormat(decoder);
        }
        return null;
    }

    @Override
    public Decoder.VideoBufferInfo processBuffer(@m0_2 Decoder decoder, @m0_2 ByteBuffer videoBuffer) {
        if (delegate != null) {
            return delegate.processBuffer(decoder, videoBuffer);
        }
        return null;
    }

    @Override
    @i_2
    public void close(@m0_2 Decoder decoder) {
        if (delegate != null) {
            delegate.close(decoder);
        }
    }
}
