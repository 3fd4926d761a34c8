/*
 * Feeds a Decoder from native code, forwarding each DecoderHook call to a native method keyed by
 * the instance id given at construction. A read that returns an empty buffer sets endOfStream, and
 * close sets it too. While endOfStream is set, getFormat returns null.
 */
package com.galsario.xdisplay;

import com.galsario.video.Decoder;
import com.galsario.video.DecoderHook;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoderInputImplNative implements DecoderHook {

    private final Logger logger = LoggerFactory.getLogger("ST-Video");
    /**
     * Kept only to be returned by getNativeHandle; the native calls use instanceId.
     */
    private long nativeHandle;
    private int instanceId;
    private boolean endOfStream = false;

    private int width;
    private int height;

    private native void nativeOpen(int iid);
    private native boolean nativeReadFormat(int iid, Decoder.VideoFormat videoFormat);
    private native void nativeReadBuffer(int iid,Decoder.VideoBufferInfo bufferInfo, ByteBuffer buffer);
    private native void nativeClose(int iid);

    public DecoderInputImplNative(int iid, int width, int height, long handle) {
        nativeHandle = handle;
        instanceId = iid;
        this.width = width;
        this.height = height;
    }

    @Override
    public void open(Decoder decoder) {
        nativeOpen(instanceId);
    }

    @Override
    public Decoder.VideoFormat getFormat(Decoder decoder) {
        logger.trace("+");

        Decoder.VideoFormat fmt = new Decoder.VideoFormat();
        boolean ok = nativeReadFormat(instanceId,fmt);

        // For instance 0, the size given at construction replaces whatever the native read wrote.
        if ( 0 == instanceId ) {
            fmt.width = width;
            fmt.height = height;
        }

        logger.trace("- fmt:{}",fmt);
        return endOfStream || !ok ? null :  fmt;
    }

    @Override
    public Decoder.VideoBufferInfo processBuffer(Decoder decoder, ByteBuffer buffer) {

        Decoder.VideoBufferInfo buf = new Decoder.VideoBufferInfo();
        nativeReadBuffer(instanceId, buf, buffer);

        // A zero-size read marks the end of the stream and is reported to the decoder as null; any
        // later non-empty read clears the flag again.
        endOfStream = buf.size == 0;

        return endOfStream ? null : buf;
    }

    @Override
    public void close(Decoder decoder) {
        endOfStream = true;
        nativeClose(instanceId);
    }
    
    public long getNativeHandle() {
        return nativeHandle;
    }
}
