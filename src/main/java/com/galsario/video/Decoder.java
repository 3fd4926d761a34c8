/*
 * Coordinates a pluggable input hook and an output listener around an open/close lifecycle that
 * subclasses drive. open asks the hook to open once per change of mode and records the mode; close
 * asks it to close, drops the cached format and returns to UNDEFINED. Subclasses pull data through
 * pollOutput and fetchFormat, which call the hook under inputLock. They push results through
 * updateFormat and deliverBuffer, which call the listener under formatLock. The last valid format
 * is cached, so the listener hears only real changes, and a listener attached later gets the
 * cached format at once.
 */
package com.galsario.video;

import android.view.Surface;

import androidx.annotation.Keep;

import annotations.Forwarded;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoder
 */
public class Decoder {
    private final Logger log = LoggerFactory.getLogger("ST-Video");

    /**
     * DecoderImplFFmpeg passes the ordinal to native code, so declaration order matters: UNDEFINED
     * 0, BUFFER 1, SURFACE 2. UNDEFINED marks the closed state.
     */
    public enum DecoderMode {
        UNDEFINED,
        BUFFER,
        SURFACE
    }

    @Keep
    public static class VideoFormat {
        public int width = -1;
        public int height = -1;
        public int rotate = -1;

        public VideoFormat() {
        }

        public VideoFormat(int width, int height, int rotate) {
            this.width = width;
            this.height = height;
            this.rotate = rotate;
        }

        /**
         * Overloads rather than overrides Object.equals, and hashCode is not overridden, so
         * hash-based collections and equals(Object) still compare by identity. Only callers with a
         * VideoFormat-typed argument, such as updateFormat, get this field comparison. A null
         * argument yields false.
         */
        public boolean equals(VideoFormat other) {
            boolean equal = false;
            if (other != null) {
                equal = other.width == width && other.height == height && other.rotate == rotate;
            }
            return equal;
        }

        /**
         * Only width and height are checked, so rotate -1 still counts as valid, and any value
         * other than -1, including 0, passes.
         */
        public boolean isValid() {
            return width != -1 && height != -1;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Prefixes the identity hash in hex so that two instances with equal fields can be
            // told apart in logs.
            sb.append('<').append(Integer.toHexString(hashCode()));
            sb.append(" width:").append(width);
            sb.append(" height:").append(height);
            sb.append(" rotate:").append(rotate);
            sb.append('>');
            return sb.toString();
        }
    }

    /**
     * Per-buffer metadata passed from the hook through the subclass to the listener; flags is a
     * bit set of the FLAG_ constants below, tested with a bitwise AND.
     */
    @Keep
    public static class VideoBufferInfo {
        public int flags;
        public int offset;
        public int size;
        public long pts;
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;

        public VideoBufferInfo() {
        }

        public VideoBufferInfo(int flags, int offset, int size, long pts) {
            this.flags = flags;
            this.offset = offset;
            this.size = size;
            this.pts = pts;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append('<').append(Integer.toHexString(hashCode()));
            sb.append(" flags:").append(flags);
            sb.append(" offset:").append(offset);
            sb.append(" size:").append(size);
            sb.append(" pts:").append(pts);
            sb.append(" offsetX:").append(offsetX);
            sb.append(" offsetY:").append(offsetY);
            sb.append(" width:").append(width);
            sb.append(" height:").append(height);
            sb.append('>');
            return sb.toString();
        }
    }

    /**
     * Single-bit values so they combine in VideoBufferInfo.flags; for example 9 means
     * FLAG_KEY_FRAME together with FLAG_FORMAT_CHANGED.
     */
    public static int FLAG_NONE = 0;
    public static int FLAG_KEY_FRAME = 1;
    public static int FLAG_END_OF_STREAM = 2;
    public static int FLAG_SKIP = 4;
    public static int FLAG_FORMAT_CHANGED = 8;

    /**
     * input is written and used under inputLock, while output and format are guarded by
     * formatLock; surface uses the instance monitor instead.
     */
    private DecoderHook input;
    private FrameListener output;
    private Surface surface;

    private VideoFormat format;

    /**
     * Separate lock objects mean a call into the hook and a call into the listener never wait on
     * the same monitor.
     */
    private byte[] inputLock = new byte[0];
    private byte[] formatLock = new byte[0];

    private DecoderMode mode = DecoderMode.UNDEFINED;

    /**
     * Returns whether the mode actually changed; open and close call it while holding the instance
     * monitor.
     */
    private boolean updateMode(DecoderMode newMode) {
        boolean changed = false;
        if (mode != newMode) {
            mode = newMode;
            changed = true;
            log.trace("Decoder mode --> {}", newMode);
        }
        return changed;
    }

    protected Decoder() {
    }

    @Forwarded
    public final Decoder setInput(DecoderHook input) {
        // Taking inputLock makes a swap wait until any hook call already running in open, close,
        // pollOutput or fetchFormat has returned.
        synchronized (inputLock) {
            this.input = input;
            return this;
        }
    }

    public final DecoderHook getInput() {
        return this.input;
    }

    @Forwarded
    public final Decoder setOutput(@Nullable FrameListener output) {
        synchronized (formatLock) {
            this.output = output;

            // Replays the cached format to a newly attached listener, still under formatLock, so
            // it cannot interleave with updateFormat.
            if (format != null && format.isValid() && this.output != null) {
                this.output.onFormat(this, format);
            }
            return this;
        }
    }

    /**
     * Guarded by the instance monitor, not by either lock object; the value is only stored and
     * handed to subclasses through getSurface.
     */
    @Forwarded
    public synchronized Decoder setSurface(@Nullable Surface surface) {
        log.info("surface:{}", surface);
        this.surface = surface;
        return this;
    }

    protected final synchronized Surface getSurface() {
        return this.surface;
    }

    protected final DecoderMode getMode() {
        return this.mode;
    }

    @Forwarded
    public synchronized Decoder open(DecoderMode mode) {
        log.trace("mode:{}", mode);
        // A null or UNDEFINED mode is rejected before the hook is touched.
        if (mode == null || DecoderMode.UNDEFINED == mode) {
            throw new IllegalArgumentException("Illegal Mode");
        }

        // Opening with the mode that is already current does nothing. Switching from one open mode
        // to another calls the hook's open again with no close in between.
        if (this.mode != mode) {
            synchronized (inputLock) {
                if (this.input != null) {
                    this.input.open(this);
                } else {
                    // Thrown before updateMode, so the mode stays as it was when no hook is set.
                    throw new IllegalStateException("Illegal DecoderInput");
                }
            }
            updateMode(mode);
        } else {
            log.trace("already opened");
        }
        return this;
    }

    @Forwarded
    public synchronized Decoder close() {
        log.trace("");
        // Makes repeated close calls harmless: the hook is closed only once per open.
        if (DecoderMode.UNDEFINED == mode) {
            log.trace("Already closed");
            return this;
        }

        synchronized (inputLock) {
            if (this.input != null) {
                this.input.close(this);
            }
        }

        synchronized (formatLock) {
            // Clearing the cache means the first valid format after the next open is always
            // reported as a change.
            this.format = null;
        }

        updateMode(DecoderMode.UNDEFINED);

        return this;
    }

    /**
     * Returns null when no hook is set; otherwise whatever the hook returns for this buffer.
     */
    protected final VideoBufferInfo pollOutput(ByteBuffer buffer) {
        VideoBufferInfo info = null;
        synchronized (inputLock) {
            if (this.input != null) {
                info = this.input.processBuffer(this, buffer);
            }
        }
        return info;
    }

    /**
     * Returns null when no hook is set, which DecoderImplFFmpeg treats as the signal to stop its
     * worker.
     */
    protected final VideoFormat fetchFormat() {
        VideoFormat fetched = null;
        synchronized (inputLock) {
            if (this.input != null) {
                fetched = this.input.getFormat(this);
            }
        }
        return fetched;
    }

    protected final void updateFormat(VideoFormat modified) {
        // Formats with width or height -1 are dropped, so the listener never sees one.
        if (modified == null || !modified.isValid()) {
            return;
        }

        synchronized (formatLock) {
            boolean changed = false;
            if (this.format == null) {
                changed = true;
                // The cache keeps its own copy, while the listener gets the caller's object. For
                // example, a cached 1920x1080 rotate 0 followed by 1920x1080 rotate 90 overwrites
                // the cached fields and calls onFormat once.
                this.format = new VideoFormat(modified.width, modified.height, modified.rotate);
            } else {
                if (!this.format.equals(modified)) {
                    changed = true;
                    this.format.width = modified.width;
                    this.format.height = modified.height;
                    this.format.rotate = modified.rotate;
                }
            }
            if (changed) {
                if (this.output != null) {
                    this.output.onFormat(this, modified);
                } else {
                    log.warn("DecoderOutput not assigned");
                }
            }
        }
    }

    /**
     * Holding formatLock serializes frame delivery with setOutput and format notifications; with
     * no listener set, the buffer is dropped with a warning.
     */
    protected final void deliverBuffer(VideoBufferInfo info, ByteBuffer buffer) {
        synchronized (formatLock) {
            if (this.output != null) {
                this.output.onBuffer(this, info, buffer);
            } else {
                log.warn("DecoderOutput not assigned");
            }
        }
    }

    /**
     * Nothing to free at this level; subclasses override it.
     */
    public Decoder release() {
        return this;
    }
}
