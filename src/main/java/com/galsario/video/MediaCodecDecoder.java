/*
 * Decodes an H.264 stream through Android MediaCodec on two worker threads. open starts an input
 * thread, and each pass of that thread does the following: read a VideoFormat; create and
 * configure a codec, swapping a blacklisted hardware codec for a fixed software one; start an
 * output thread; then feed input buffers from pollOutput until an empty, skip or format-changed
 * buffer ends the pass with an end-of-stream marker. The output thread passes decoded buffers to
 * deliverBuffer, renders them to the surface and reports visible-size changes through
 * updateFormat. A failure to create, configure or run the codec can call fallbackToFfmpeg, which
 * sets a flag and notifies the fallback listener; close waits for the input thread to end.
 */
package com.galsario.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import annotation.Locked;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecDecoder extends Decoder {
    /**
     * Default factory: lets the platform pick any decoder registered for the AVC MIME type.
     */
    public static CodecFactory byTypeFactory = new CodecFactory() {
        @Override
        public MediaCodec create() throws IOException {
            return MediaCodec.createDecoderByType(MIME_AVC);
        }
    };

    /**
     * Creates a codec by one fixed name. The input loop uses it when the type-based choice is
     * blacklisted.
     */
    public static CodecFactory googleSoftwareFactory = new CodecFactory() {
        @Override
        public MediaCodec create() throws IOException {
            return MediaCodec.createByCodecName("OMX.google.h264.decoder");
        }
    };

    private static final String MIME_AVC = "video/avc";
    private static final boolean DEBUG = false;

    private final Logger logger = LoggerFactory.getLogger("ST-Video");
    private Thread inputThread;
    /**
     * Can be replaced with setCodecFactory; the input thread reads it once per decoding pass.
     */
    private CodecFactory codecFactory = byTypeFactory;
    /**
     * Written by the input thread and read by the output thread, hence volatile. Setting it true
     * ends the output loop after its current dequeue, which waits at most one second.
     */
    private volatile boolean outputClosed;
    private Thread outputThread;
    private StringListener fallbackListener;
    /**
     * Shared by both threads. The input thread replaces it on each pass and sets it to null after
     * a normal release.
     */
    private MediaCodec codec;
    /**
     * Set by fallbackToFfmpeg. After a runtime input error, the outer loop exits instead of
     * retrying when this is true.
     */
    private boolean useFfmpegFallback = false;

    private final Runnable inputLoop = new Runnable() {
        @Override
        public void run() {
            logger.info("CodecInput+ start polling raw data for MediaCodec");

            while (true) {
                // A null format ends the input thread; any other format starts a new codec
                // session.
                final VideoFormat fmt = fetchFormat();
                if (fmt == null) {
                    logger.warn("CodecInput exit for read format failed");
                    break;
                }

                logger.debug("width:{} height:{} rotate:{}", fmt.width, fmt.height, fmt.rotate);

                try {
                    codec = codecFactory.create();

                    // MediaCodec.getName exists from API 18, so the blacklist check only runs
                    // there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        logger.trace("MediaCodec name:{}", codec.getName());
                        // Check blacklist for switch to software codec
                        String codecName = codec.getName();
                        if (HwCodecBlacklist.isBlacklisted(codecName)) {
                            logger.info("MediaCodec fallback HW decoder({}) ==> ({})",
                                    codecName, "OMX.google.h264.decoder");
                            // The blacklisted codec is released before its replacement is created,
                            // so two instances are not held at once.
                            codec.release();
                            codec = googleSoftwareFactory.create();
                        }
                    }
                } catch (IOException | IllegalArgumentException | NullPointerException e) {
                    logger.error("CodecInput Failed to create codec\n", e);
                    fallbackToFfmpeg(e.toString());
                    break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        logger.debug("Choose codec:{}", codec.getName());
                    } catch (Exception err) {
                        logger.error("MediaCodec getname error\n", err);
                    }
                }

                // Capability logging needs API 21 classes. Any Throwable is only logged, because
                // this block affects nothing but log output.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        MediaCodecInfo codecInfo = codec.getCodecInfo();
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_AVC);
                        MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();
                        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;

                        int maxWidth = videoCaps.getSupportedWidths().getUpper();
                        // The maximum height is queried at the maximum width, so the logged
                        // maximum is a size pair the codec accepts together rather than two
                        // independent limits.
                        int maxHeight = videoCaps.getSupportedHeightsFor(maxWidth).getUpper();
                        logger.debug("Codec capabilities 720P@{} 1080P@{} 4K@{} MAX {}x{}@{}",
                                videoCaps.getSupportedFrameRatesFor(1280, 720).getUpper().intValue(),
                                videoCaps.getSupportedFrameRatesFor(1920, 1080).getUpper().intValue(),
                                videoCaps.getSupportedFrameRatesFor(3840, 2160).getUpper().intValue(),
                                maxWidth,
                                maxHeight,
                                videoCaps.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper().intValue());

                        Range<Integer> frameRates = videoCaps.getSupportedFrameRates();
                        StringBuilder buf = new StringBuilder();
                        buf.append(" name=<").append(codecInfo.getName()).append(">")
                                .append(" width=<").append(videoCaps.getSupportedWidths()).append(">")
                                .append(" heights=<").append(videoCaps.getSupportedHeights()).append(">")
                                .append(" frameRates=<[").append(frameRates.getLower()).append(", ").append(frameRates.getUpper()).append(">")
                                .append(" alignment=<").append(videoCaps.getWidthAlignment()).append("x").append(videoCaps.getHeightAlignment()).append(">")
                                .append(" bitrate=<").append(videoCaps.getBitrateRange()).append(">");

                        if (profileLevels != null && profileLevels.length != 0) {
                            buf.append(" profileLevels=<");
                            int maxLevel = 0;
                            for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                                buf.append("[")
                                        .append("profile=").append(profileLevel.profile)
                                        .append(" level=").append(profileLevel.level)
                                        .append("] ");
                                if (MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline == profileLevel.profile) {
                                    maxLevel = Math.max(maxLevel, profileLevel.level);
                                }
                            }
                            buf.append(">");
                        }

                        logger.debug("Codec info {}", buf);
                    } catch (Throwable ex) {
                        logger.warn("Failed to get codec capability\n", ex);
                    }
                }

                // The codec is configured with the width and height from fetchFormat; fmt.rotate
                // is not passed to MediaCodec.
                MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, fmt.width, fmt.height);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From API 19, asks the decoder to push blank frames to the surface when
                    // stopped, clearing the last picture at the end of a session.
                    format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);
                }
                logger.debug("Configure format:{}", format);

                try {
                    // When getSurface() is null, MediaCodec writes decoded frames into output
                    // ByteBuffers instead of rendering them.
                    codec.configure(format, getSurface(), null, 0);
                    codec.start();
                } catch (Exception e) {
                    logger.warn("CodecInput Failed to configure and start the codec\n", e);
                    // On a failed configure or start, the codec is released, fallback is requested
                    // and the input thread ends.
                    codec.release();
                    fallbackToFfmpeg(e.toString());
                    break;
                }

                // Stops and joins any output thread from the previous session before the flag is
                // cleared, so the next session starts only one new output thread on the shared
                // codec field.
                closeOutput();
                outputClosed = false;
                outputThread = new Thread(outputLoop);
                outputThread.setName("CodecOutput");
                outputThread.start();

                long count = 0;

                try {
                    while (true) {
                        // A timeout of -1 blocks until an input slot is free; a negative index is
                        // simply retried.
                        int inputIndex = codec.dequeueInputBuffer(-1);
                        if (inputIndex < 0) {
                            continue;
                        }

                        // API 21 offers per-index buffer access; older releases index into the
                        // whole input buffer array.
                        final ByteBuffer inputBuffer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                                codec.getInputBuffer(inputIndex) :
                                codec.getInputBuffers()[inputIndex];

                        // pollOutput fills inputBuffer with the next compressed chunk and
                        // describes it; null means no data.
                        final VideoBufferInfo bufferInfo = pollOutput(inputBuffer);

                        count++;

                        // Only the first six inputs of each session are traced.
                        if (count <= 6 && bufferInfo != null) {
                            logger.trace("0x{} count:{} index:{} flags:{} offset:{} size:{} pts:{} uptime:{}",
                                    Integer.toHexString(codec.hashCode()),
                                    count,
                                    inputIndex,
                                    bufferInfo.flags,
                                    bufferInfo.offset,
                                    bufferInfo.size,
                                    bufferInfo.pts,
                                    SystemClock.uptimeMillis() * 1000
                            );
                        }

                        // Both cases queue an empty end-of-stream buffer so the output thread can
                        // see EOS and exit. They end only this session: the outer loop then calls
                        // fetchFormat again and builds a new codec.
                        if (bufferInfo == null || (bufferInfo.flags & FLAG_SKIP) > 0) {
                            logger.info("CodecInput Buffer empty and quit");
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        } else if ((bufferInfo.flags & FLAG_FORMAT_CHANGED) > 0) {
                            logger.info("CodecInput video stream format changed");
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        }

                        // The Decoder's FLAG_END_OF_STREAM is mapped to MediaCodec's codec-config
                        // flag, and other chunks are queued with no flags. Every chunk is queued
                        // with presentation time 0.
                        int flags = ((bufferInfo.flags & FLAG_END_OF_STREAM) > 0) ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;
                        codec.queueInputBuffer(inputIndex, bufferInfo.offset, bufferInfo.size, 0, flags);
                    }

                    logger.info("CodecInput Quit from input loop");
                    // Waits for the output thread to finish before the codec is stopped and
                    // released, so it never dequeues from a released codec.
                    closeOutput();

                    codec.stop();
                    codec.release();
                    codec = null;
                } catch (Exception e) {
                    logger.warn("CodecInput Failed to handle input\n", e);
                    closeOutput();
                    codec.release();
                    if (useFfmpegFallback) {
                        break;
                    }
                }
            }

            logger.info("CodecInput-");
        }
    };


    private final Runnable outputLoop = new Runnable() {
        @Override
        public void run() {
            logger.info("CodecOutput+");

            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                long count = 0;
                while (!outputClosed) {
                    // MediaCodec timeouts are in microseconds, so 1_000_000 is one second. This
                    // bounds how long the loop takes to notice outputClosed.
                    int timeout = 1_000_000; // 1 second
                    ByteBuffer data;

                    final int index = codec.dequeueOutputBuffer(bufferInfo, timeout);

                    if (index >= 0) {
                        count++;

                        if (count <= 6) {
                            logger.trace("0x{} count:{} index:{} flags:{} offset:{} size:{} pts:{} uptime:{}",
                                    Integer.toHexString(codec.hashCode()),
                                    count,
                                    index,
                                    bufferInfo.flags,
                                    bufferInfo.offset,
                                    bufferInfo.size,
                                    bufferInfo.presentationTimeUs,
                                    SystemClock.uptimeMillis() * 1000
                            );
                        }

                        // EOS is the marker queued by the input loop. The buffer is released
                        // without rendering and the output thread ends.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                            logger.info("CodecOutput EOS received, exit output loop");
                            codec.releaseOutputBuffer(index, false);
                            break;
                        }

                        data = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                                codec.getOutputBuffer(index) : codec.getOutputBuffers()[index];

                        // Copies the codec's BufferInfo into the Decoder's own type before
                        // delivery. The buffer is then released with render=true so the frame is
                        // shown on the configured surface.
                        deliverBuffer(new VideoBufferInfo(bufferInfo.flags, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs), data);
                        codec.releaseOutputBuffer(index, true);

                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        logger.trace("INFO_OUTPUT_BUFFERS_CHANGED");
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        try {
                            MediaFormat outputFormat = codec.getOutputFormat();
                            int width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                            int height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);

                            // Crop edges are inclusive, so the visible size is right+1-left. For
                            // example, crop-left 0 and crop-right 1919 give 1920, and crop-top 0
                            // and crop-bottom 1079 give 1080 even if KEY_HEIGHT reports an aligned
                            // 1088.
                            if (outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-right")) {
                                width = outputFormat.getInteger("crop-right") + 1 - outputFormat.getInteger("crop-left");
                            }

                            if (outputFormat.containsKey("crop-top") && outputFormat.containsKey("crop-bottom")) {
                                height = outputFormat.getInteger("crop-bottom") + 1 - outputFormat.getInteger("crop-top");
                            }

                            logger.trace("INFO_OUTPUT_FORMAT_CHANGED width:{} height:{} fmt:<{}>",
                                    width,
                                    height,
                                    outputFormat);

                            // updateFormat receives the visible cropped size rather than the
                            // possibly padded buffer size.
                            updateFormat(new VideoFormat(width, height, -1));
                        } catch (IllegalStateException e) {
                            logger.warn("CodecOutput Failed to get output format\n", e);
                        }
                    } else if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        logger.error("CodecOutput Unexpected index:" + index);
                        break;
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                logger.warn("CodecOutput Failed to handle output\n", e);
                // Fallback is requested unless the output thread has been interrupted, which
                // closeOutput does when its own join is interrupted.
                if (!outputThread.isInterrupted()) {
                    fallbackToFfmpeg(e.toString());
                }
            }

            logger.info("CodecOutput-");
        }
    };

    public MediaCodecDecoder() {
        logger.trace("");
    }

    /**
     * Signals the output thread to stop and joins it. If the join is interrupted, it interrupts
     * the output thread and waits again, so it returns only after that thread has finished or when
     * there is none.
     */
    private void closeOutput() {
        logger.info("closeOutput+");
        outputClosed = true;

        while (true) {
            try {
                if (outputThread != null) {
                    outputThread.join();
                }
                break;
            } catch (InterruptedException e) {
                logger.warn("closeOutput Failed to join output thread\n", e);
                outputThread.interrupt();
            }
        }
        logger.info("closeOutput-");
    }

    /**
     * Marks MediaCodec as failed and notifies the listener with a null message; the exception text
     * goes only to the log.
     */
    private void fallbackToFfmpeg(String message) {
        logger.warn("MediaCodec try to fallback to FFmpeg due to exception:{}", message);
        useFfmpegFallback = true;
        if (fallbackListener != null) {
            fallbackListener.onMessage(null);
        }
    }

    @Override
    @Locked
    public synchronized MediaCodecDecoder close() {
        super.close();
        logger.info("DecoderImplMediaCodec close+");

        while (true) {
            try {
                if (inputThread != null) {
                    inputThread.join();
                    inputThread = null;
                }
                break;
            } catch (InterruptedException e) {
                logger.warn("Failed to join input thread\n", e);
            }
        }

        logger.info("DecoderImplMediaCodec close-");
        return this;
    }

    @Override
    @Locked
    public synchronized MediaCodecDecoder open(DecoderMode mode) {
        super.open(mode);
        logger.info("DecoderImplMediaCodec open+, mode:{}", mode);

        if (DecoderMode.SURFACE.equals(mode) && getSurface() == null) {
            logger.warn("DecoderImplMediaCodec open-, No surface");
            return this;
        }

        if (inputThread == null) {
            inputThread = new Thread(inputLoop);
            inputThread.setName("CodecInput");
            inputThread.start();
        }

        logger.info("DecoderImplMediaCodec open-");
        return this;
    }

    public void setFallbackListener(StringListener fallbackListener) {
        this.fallbackListener = fallbackListener;
    }

    public MediaCodecDecoder setCodecFactory(CodecFactory codecFactory) {
        this.codecFactory = codecFactory;
        return this;
    }

    @Override
    public synchronized Decoder setSurface(@Nullable Surface surface) {
        // Setting the same surface reference is a no-op. A new non-null surface with a defined
        // mode calls open, which starts the input thread if an earlier surface-mode open returned
        // early.
        if (getSurface() == surface) {
            return this;
        }

        super.setSurface(surface);

        if (surface == null || DecoderMode.UNDEFINED == getMode()) {
            return this;
        }

        open(getMode());

        return this;
    }


    /**
     * Supplies the MediaCodec for each decoding session; create is called once per pass of the
     * input loop.
     */
    public static interface CodecFactory {
        public MediaCodec create() throws IOException;
    }

    private static class HwCodecBlacklist {
        private static final String[] BLACKLIST = new String[]{
                "ARC.h264.decode"
        };

        public static boolean isBlacklisted(String codecName) {
            // A null or empty name is never blacklisted. Matching ignores case but must cover the
            // whole name.
            if (TextUtils.isEmpty(codecName)) {
                return false;
            }

            for (String blacklistedName : BLACKLIST) {
                if (blacklistedName.equalsIgnoreCase(codecName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
