/*
 * Decodes an H.264 stream from native code with MediaCodec and renders the frames straight to a
 * Surface. start stores the surface, opens the native source and launches an input thread. Each
 * pass of that thread's outer loop is one session: it reads a format, reports rotation and size to
 * the listener, then creates and configures a decoder and starts an output thread. It then feeds
 * native buffers into the codec until a read returns zero or less, queues end-of-stream, joins the
 * output thread and releases the codec. The codec and endOfStream are shared by both threads. Any
 * exception in a session closes the native source and calls AppJNI.exit.
 */
package com.galsario.xdisplay.video;

import a.a.g;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.galsario.xdisplay.AppJNI;
import com.galsario.xdisplay.stats.FrameStats;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of video decoder based on MediaCodec
 */

@g
public class SurfaceCallbackMediaCodec extends VideoSurfaceDecoder
{
    /**
     * Filled by nativeReadFormat at the start of each session.
     */
    @a.a.a_2
    @a.a.d
    public static class VideoFormat
    {
        public int width;
        public int height;
        public int rotate;
    }

    /**
     * Filled by nativeReadBuffer with the data's offset and size within the codec input buffer and
     * its presentation time.
     */
    @a.a.a_2
    @a.a.d
    public class VideoBufferInfo
    {
        public int offset;
        public int size;
        public long pts;
    }

    private final static String MIME_TYPE = "video/avc";
    private static final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    private FrameStats frameStats;
    private Surface surface;
    private FrameListener listener;

    private Thread inputThread;
    private Thread outputThread;
    /**
     * Volatile because the input thread writes it while the output thread's loop reads it.
     */
    private volatile boolean endOfStream;
    /**
     * One decoder per session, created and released by the input thread and read by the output
     * thread; it is null between sessions.
     */
    private MediaCodec codec;

    public SurfaceCallbackMediaCodec(FrameListener listener,
                                     Context context)
    {
        super();
        this.listener = listener;
        frameStats = FrameStats.getInstance();
    }

    /**
     * Left empty because the size comes from the stream format, not from the surface.
     */
    @Override
    public void onSurfaceChanged(Surface surface, int format, int width, int height)
    {
    }

    @Override
    public void start(Surface surface)
    {
        this.surface = surface;
        nativeOpen();
        inputThread = new Thread(inputTask);
        inputThread.setName("CodecInput");
        inputThread.start();
        frameStats.start();
    }

    @Override
    public synchronized void stop(Surface surface)
    {
        // The native source is closed before joining, since the input thread leaves its loop only
        // when a native read fails or an exception is thrown.
        if (inputThread != null) {
            nativeClose();

            // Retries the join after each interrupt until the input thread has ended.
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
        }
    }

    private final Runnable inputTask = new Runnable()
    {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void run()
        {
            boolean retry;
            VideoFormat format = new VideoFormat();
            VideoBufferInfo info = new VideoBufferInfo();
            logger.info("+ start polling raw data for MediaCodec");

            while (true) {
                if (!nativeReadFormat(format)) {
                    logger.warn("exit for read format failed");
                    break;
                }

                logger.info("width:{} height:{} rotate:{}",
                        format.width, format.height, format.rotate);

                // Rotation is reported before size, so the listener knows the orientation when it
                // handles the new dimensions.
                listener.onRotationChanged(format.rotate);
                listener.onSizeChanged(format.width, format.height);

                try {
                    // Create codec
                    codec = MediaCodec.createDecoderByType(MIME_TYPE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        logger.debug("Choose codec:{}", codec.getName());
                    }

                    // Config format
                    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, format.width, format.height);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // On stop, the codec pushes blank buffers to the surface so the last frame
                        // does not stay on screen.
                        mediaFormat.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);
                    }
                    logger.debug("Configure format:{}", mediaFormat);
                    // Passing the surface makes the decoder render output directly to it; there is
                    // no crypto and flags are 0 for a decoder.
                    codec.configure(mediaFormat, surface, null, 0);

                    // Start codec
                    codec.start();
                    // Reset before the output thread starts, so that thread's loop runs for this
                    // session.
                    endOfStream = false;
                    // Start codec output thread
                    outputThread = new Thread(outputTask);
                    outputThread.setName("CodecOutput");
                    outputThread.start();

                    // Write input buffer
                    int inputIndex = 0;
                    long pts = 0;
                    do {
                        // A timeout of -1 blocks until an input buffer is free.
                        inputIndex = codec.dequeueInputBuffer(-1);
                        if (inputIndex < 0) {
                            throw new AssertionError("Failed to dequeue input buffer index:" + inputIndex);
                        }

                        ByteBuffer buffer;
                        // getInputBuffer is available from API 21; older releases index into the
                        // getInputBuffers array instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            buffer = codec.getInputBuffer(inputIndex);
                        } else {
                            // Compatible with old SDK
                            buffer = codec.getInputBuffers()[inputIndex];
                        }
                        // A return of zero or less ends the session. The inputIndex dequeued just
                        // before is kept and reused for the end-of-stream marker.
                        if (nativeReadBuffer(buffer, info) <= 0) {
                            logger.trace("buffer empty and quit");
                            break;
                        }
                        // Uses the offset, size and timestamp the native read supplied for this
                        // buffer.
                        codec.queueInputBuffer(inputIndex, info.offset, info.size, info.pts, 0);
                        ++pts;
                    } while (true);

                    // The end-of-stream flag makes the codec emit a buffer flagged the same way,
                    // which ends the output loop.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // Also stops the output loop at its next check, even if the flagged buffer has
                    // not come out yet.
                    endOfStream = true;

                    // Wait codec output thread exit
                    retry = true;
                    while (retry) {
                        try {
                            outputThread.join();
                            retry = false;
                        } catch (InterruptedException e) {
                            logger.warn("Failed to join output thread\n", e);
                        }
                    }

                    // Stop codec
                    codec.stop();
                    codec.release();
                    codec = null;
                } catch (Exception e) {
                    logger.error("Failed to decode media stream\n", e);
                    nativeClose();

                    // The native source is closed, AppJNI.exit(0) is called and the input loop is
                    // left.
                    AppJNI.exit(0);
                    break;
                }
            }

            logger.info("-");
        }
    };

    private final Runnable outputTask = new Runnable()
    {
        private FileOutputStream fileStream;
        private DataOutputStream dataStream;
        private final boolean dumpEnabled;

        {
            dumpEnabled = false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void run()
        {
            // One BufferInfo is reused for every dequeue.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            logger.info("+");

            loop:
            while (!endOfStream) {
                int outputIndex = 0;
                try {
                    // A timeout of 1,000,000 microseconds (one second) bounds each wait, so
                    // endOfStream is rechecked at least once a second when no output arrives.
                    outputIndex = codec.dequeueOutputBuffer(info, 1000000);
                } catch (IllegalStateException e) {
                    logger.error("Failed to dequeue output buffer\n", e);
                    break;
                }

                if (outputIndex >= 0) {
                    // Counts every output buffer, including the end-of-stream one.
                    frameStats.frameCount++;
                    frameStats.decoderType = 1;

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                        logger.info("EOS received, exit output loop");
                        // The end-of-stream buffer is released without rendering.
                        codec.releaseOutputBuffer(outputIndex, false);
                        break;
                    }

                    // Rendering
                    codec.releaseOutputBuffer(outputIndex, true);
                } else {
                    switch (outputIndex) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            // No decoded frame available, try again
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat format = codec.getOutputFormat();
                            int width = format.getInteger(MediaFormat.KEY_WIDTH);
                            int height = format.getInteger(MediaFormat.KEY_HEIGHT);

                            // There are also crop-left, crop-top information
                            if (format.containsKey("crop-left") && format.containsKey("crop-right"))
                                width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");

                            if (format.containsKey("crop-top") && format.containsKey("crop-bottom"))
                                height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");

                            logger.info("INFO_OUTPUT_FORMAT_CHANGED width:{} height:{}", width, height);
                            listener.onSizeChanged(width, height);
                            break;
                        // Only logged, since output is rendered by index and never read through
                        // the buffer arrays.
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            logger.trace("INFO_OUTPUT_BUFFERS_CHANGED");
                            break;
                        // Any other negative index ends the output loop.
                        default:
                            logger.error("Unexpected index:{}", outputIndex);
                            break loop;
                    }
                }
            }

            logger.info("-");
        }
    };

    private native boolean nativeOpen();
    private native boolean nativeReadFormat(VideoFormat format);
    private native long nativeReadBuffer(ByteBuffer buffer, VideoBufferInfo info);
    private native void nativeClose();
}
