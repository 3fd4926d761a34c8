/*
 * Runs decoding on a worker thread through native methods that all take the handle from
 * nativeCreate. open starts a thread named Codec. For each format the hook reports, that thread
 * opens a native session sized for it and fills a direct buffer through pollOutput. It runs each
 * buffer through nativeProcess and forwards new formats and output buffers to the base class.
 * close waits for that thread, and release frees the native handle the thread uses.
 */
package com.galsario.video;

import android.annotation.SuppressLint;
import android.view.Surface;

import annotations.Internal;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DecoderImplFFmpeg
 */
public class DecoderImplFFmpeg extends Decoder {
    private final Logger logger = LoggerFactory.getLogger("ST-Video");
    /**
     * Non-null from open until close has joined it, so only one worker runs at a time.
     */
    private Thread worker;

    /**
     * 0 means unset; open replaces it with 4 in BUFFER mode, and the chosen value then persists
     * across later opens.
     */
    private int pixelFormat = 0;

    private native long nativeCreate();

    private native void nativeRelease(long ptr);

    private native int nativeOpen(long ptr, int width, int height, int mode, int pixelFmt);

    private native void nativeClose(long ptr);

    private native ByteBuffer nativeProcess(long ptr, VideoBufferInfo info, VideoFormat format, ByteBuffer buffer);

    private native void nativeAttachSurface(long ptr, Surface s, int transform);

    private native void nativeDetachSurface(long ptr, Surface s);

    static {
        // Loaded in this order when the class initializes, before any native method can run; a
        // library that cannot be loaded makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("swscale");
        System.loadLibrary("video");
    }

    /**
     * Set to 0 by release, after which the surface methods skip their native calls.
     */
    private long nativePtr;

    public DecoderImplFFmpeg() {
        logger.trace("");
        nativePtr = nativeCreate();
    }

    /**
     * Surfaces set through the base API always use transform 0.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public Decoder setSurface(@Nullable Surface surface) {
        return updateSurface(surface, 0);
    }

    @Internal
    public synchronized Decoder updateSurface(@Nullable Surface surface, int transform) {
        logger.trace("surface:{} format:{}", surface, transform);
        if (nativePtr != 0) {
            if (surface != null) {
                nativeAttachSurface(nativePtr, surface, transform);
            } else {
                // Detaches the surface stored by the previous call, which is why this runs before
                // super.setSurface overwrites it.
                nativeDetachSurface(nativePtr, getSurface());
            }
        }
        return super.setSurface(surface);
    }

    @Override
    public synchronized DecoderImplFFmpeg close() {
        // The base close runs first, so the hook is closed before joining. The join still blocks
        // until the loop gets a null format, or a null or skipped buffer, from the hook.
        super.close();
        logger.trace("");
        try {
            // If the join is interrupted, worker stays non-null, so a later open will not start
            // another thread.
            if (worker != null) {
                worker.join();
                worker = null;
            }
        } catch (InterruptedException e) {
            logger.warn("Failed to join worker", e);
        }
        return this;
    }

    public DecoderImplFFmpeg setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
        return this;
    }

    @Override
    public synchronized DecoderImplFFmpeg open(DecoderMode mode) {
        super.open(mode);
        logger.trace("mode:{}", mode);
        if (pixelFormat == 0) {
            if (DecoderMode.BUFFER == mode) {
                pixelFormat = 4;
            }
        }

        // A second open in another mode reuses the running thread.
        if (worker == null) {
            worker = new Thread(decodeLoop);
            worker.setName("Codec");
            worker.start();
        }

        return this;
    }

    @Override
    public DecoderImplFFmpeg release() {
        logger.trace("");
        // Frees the handle once and zeroes it, so further calls do nothing.
        if (nativePtr != 0) {
            nativeRelease(nativePtr);
            nativePtr = 0;
        }
        return this;
    }

    private final Runnable decodeLoop = new Runnable() {

        @Override
        public void run() {
            logger.info("+ start polling raw data for FFmpeg");
            for (; ; ) {
                // Each pass of the outer loop is one native session; only a null format ends the
                // thread.
                VideoFormat format = fetchFormat();
                if (format == null) {
                    logger.warn("exit for format invalid");
                    break;
                }

                logger.debug("width:{} height:{} rotate:{}", format.width, format.height, format.rotate);

                // The native open returns the size of the direct buffer allocated for this
                // session.
                int bufferSize = nativeOpen(nativePtr, format.width, format.height, getMode().ordinal(), pixelFormat);
                ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);

                while (true) {
                    VideoBufferInfo info = pollOutput(buffer);
                    // A null info, or any buffer with FLAG_SKIP set, ends the session.
                    if (info == null || (FLAG_SKIP & info.flags) > 0) {
                        logger.warn("exit for buffer invalid");
                        break;
                    }

                    // Ends the session so that the outer loop fetches the new format and reopens
                    // with its dimensions.
                    if ((FLAG_FORMAT_CHANGED & info.flags) > 0) {
                        logger.warn("video format changed");
                        break;
                    } else {
                        // Starts at -1, so isValid is true only if nativeProcess filled in width
                        // and height.
                        VideoFormat modified = new VideoFormat();
                        ByteBuffer raw = nativeProcess(nativePtr, info, modified, buffer);
                        if (modified.isValid()) {
                            updateFormat(modified);
                        }
                        // A null result means there is nothing to deliver for this input.
                        if (raw != null) {
                            deliverBuffer(info, raw);
                        }
                    }
                }

                // Every exit from the inner loop closes the native session before the next format
                // is fetched.
                nativeClose(nativePtr);
            }

            logger.info("-");
        }
    };
}
