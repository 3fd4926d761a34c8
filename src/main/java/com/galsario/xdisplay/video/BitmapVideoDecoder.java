/*
 * A Decoder that turns compressed image frames into raw RGB_565 pixel buffers on a worker thread.
 * open in BUFFER mode starts a "Codec" thread that runs pollRunnable. The thread loops:
 * fetchFormat gives the frame size, pollOutput fills an input buffer, BitmapFactory decodes it
 * with down-sampling toward that size, and the pixels are copied out and passed on through
 * updateFormat and deliverBuffer. close calls super.close and then joins the thread, and the outer
 * loop ends only when fetchFormat returns null.
 */
package com.galsario.xdisplay.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galsario.video.Decoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapVideoDecoder extends Decoder {

    private static final Logger logger = LoggerFactory.getLogger("ST-Video");

    public BitmapVideoDecoder() {
        super();
        logger.trace("");
    }

    /**
     * Doubles inSampleSize until both half-dimensions fit. For raw 4000x3000 with a 1000x750
     * target, the halves are 2000x1500; 2000/1 > 1000 gives 2, and 1000 and 750 no longer exceed
     * the target, so the decode is 2000x1500. An image already within the target keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options opt, int width, int height) {
        // Raw height and width of image
        final int rawHeight = opt.outHeight;
        final int rawWidth = opt.outWidth;
        int inSampleSize = 1;
        if (rawHeight > height || rawWidth > width) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;
            while (halfHeight / inSampleSize > height
                    || halfWidth / inSampleSize > width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(byte[] array, int offset, int length, int width, int height) {

        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; undecodable data leaves them negative,
        // so the sample size stays 1 and the second decode returns null.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(array, offset, length, opt);
        opt.inSampleSize = calculateInSampleSize(opt, width, height);

        opt.inJustDecodeBounds = false;
        opt.inPreferQualityOverSpeed = false;
        // RGB_565 stores 2 bytes per pixel, so getByteCount for the decoded bitmap is width *
        // height * 2.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(array, offset, length, opt);

    }

    public static Bitmap decodeBuffer(ByteBuffer buffer, int width, int height) {

        logger.trace("isDirect:{} position:{} limit:{} capacity:{} remaining:{}"
                , buffer.isDirect(), buffer.position(), buffer.limit(), buffer.capacity(), buffer.remaining());
        byte[] array;
        final int offset = 0;
        // A direct buffer is copied out between mark and reset, so its position is unchanged
        // afterwards. A heap buffer is read from index 0 of its backing array, for remaining()
        // bytes.
        final int length = buffer.remaining();
        if (buffer.isDirect()) {
            array = new byte[length];
            ((Buffer) buffer).mark();
            buffer.get(array);
            ((Buffer) buffer).reset();
        } else {
            array = buffer.array();
        }
        return decodeSampledBitmap(array, offset, length, width, height);
    }


    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            logger.info("+ start polling raw data for BitmapFactory");

            for (; ; ) {
                VideoFormat inFormat = fetchFormat();
                if (inFormat == null) {
                    logger.warn("exit for format invalid");
                    break;
                }
                logger.debug("width:{} height:{} rotate:{}", inFormat.width, inFormat.height, inFormat.rotate);

                // Capacity is 4 bytes per pixel of the announced format: 1920x1080 gives 8,294,400
                // bytes. The output buffer starts at the same size.
                ByteBuffer inBuffer = ByteBuffer.allocateDirect(inFormat.width * inFormat.height * 4);
                ByteBuffer outBuffer = ByteBuffer.allocateDirect(inBuffer.capacity());
                for (; ; ) {
                    VideoBufferInfo inInfo = pollOutput(inBuffer);
                    // Both this exit and the format-change exit return to fetchFormat, so buffers
                    // are sized again for the next format.
                    if (inInfo == null || (inInfo.flags & FLAG_SKIP) > 0) {
                        logger.warn("exit for buffer invalid");
                        break;
                    }
                    if ((inInfo.flags & FLAG_FORMAT_CHANGED) > 0) {
                        logger.warn("video format changed");
                        break;
                    }
                    Bitmap inBitmap = decodeBuffer(inBuffer, inFormat.width, inFormat.height);
                    // A frame that does not decode is dropped, and polling goes on with the next.
                    if (inBitmap == null) {
                        continue;
                    }

                    // a zero size reported by the buffer info falls back to the decoded bitmap size
                    VideoFormat outFormat = new VideoFormat(
                            inInfo.width == 0 ? inBitmap.getWidth() : inInfo.width,
                            inInfo.height == 0 ? inBitmap.getHeight() : inInfo.height, 0);
                    // This is checked before clear; a buffer too small for the bitmap is replaced
                    // by a new direct one of exactly the bitmap's byte count.
                    if (outBuffer.remaining() < inBitmap.getByteCount()) {
                        outBuffer = ByteBuffer.allocateDirect(inBitmap.getByteCount());
                    }
                    ((Buffer) outBuffer).clear();
                    // The copy advances the position; the rewind that follows puts it back to 0 so
                    // the pixels are read from the start.
                    inBitmap.copyPixelsToBuffer(outBuffer);
                    ((Buffer) outBuffer).rewind();
                    // The buffer info is rewritten to describe the pixel data in outBuffer, not
                    // the compressed input.
                    inInfo.offset = 0;
                    inInfo.size = inBitmap.getByteCount();
                    inInfo.width = inBitmap.getWidth();
                    inInfo.height = inBitmap.getHeight();
                    logger.trace("outBuffer:{} flags:{} offset:{} size:{} pts:{}", outBuffer, inInfo.flags, inInfo.offset, inInfo.size, inInfo.pts);
                    logger.trace("outFormat:{}", outFormat);

                    // The pixels already sit in outBuffer, so the bitmap is freed before delivery.
                    inBitmap.recycle();
                    updateFormat(outFormat);
                    deliverBuffer(inInfo, outBuffer);
                }
            }
            logger.info("-");
        }
    };

    private Thread worker;

    @Override
    public synchronized BitmapVideoDecoder open(DecoderMode mode) {
        // super.open runs before the check, so the base class receives even a mode that is then
        // rejected.
        super.open(mode);
        logger.trace("mode:{}", mode);
        // Only BUFFER mode is supported; for any other mode this throws after super.open has run.
        if (DecoderMode.BUFFER != mode) {
            throw new RuntimeException("Mode not supported");
        }
        // A repeated open while the worker exists starts no second thread.
        if (worker == null) {
            worker = new Thread(pollRunnable);
            worker.setName("Codec");
            worker.start();
        }
        return this;
    }

    @Override
    public synchronized BitmapVideoDecoder close() {
        super.close();
        logger.trace("");

        try {
            if (worker != null) {
                // The join happens while this object's monitor is held and waits until the polling
                // loop exits. An interrupt leaves worker set, so a later open starts no new
                // thread.
                worker.join();
                worker = null;
            }
        } catch (InterruptedException e) {
            logger.warn("Failed to join worker", e);
        }
        return this;
    }
}
