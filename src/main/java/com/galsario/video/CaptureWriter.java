/*
 * Passes every decoded frame and format change on to a wrapped listener, then dumps the decoded
 * output to external storage. Each format change closes any open streams and reopens a raw frame
 * file plus an index file. Each later buffer appends its bytes to the frame file and appends a
 * size-then-timestamp record to the index. A buffer flagged with Decoder.FLAG_SKIP closes both
 * streams instead, so nothing more is written until the next onFormat. I/O errors inside the try
 * blocks are printed and otherwise ignored.
 */
package com.galsario.video;

import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptureWriter extends FrameListener.ForwardingListener {
    private FileOutputStream yuvStream;
    private DataOutputStream indexStream;
    /**
     * Scratch array reused across frames. It only grows, so a 1000-byte frame after a 4000-byte
     * one reuses the 4000-byte array and writes just its first 1000 bytes.
     */
    private byte[] buffer;
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    public CaptureWriter(FrameListener listener) {
        super(listener);
    }

    @Override
    public void onBuffer(Decoder decoder, Decoder.VideoBufferInfo bufferInfo, ByteBuffer data) {
        // The delegate is called first, before this method moves data's position to
        // bufferInfo.offset.
        super.onBuffer(decoder, bufferInfo, data);

        logger.trace("decoder:{} info:{} format:{}", decoder, bufferInfo, data);

        if (buffer == null || buffer.length < bufferInfo.size) {
            buffer = new byte[bufferInfo.size];
        }

        data.position(bufferInfo.offset);
        // Copies bytes offset through offset+size-1 of the decoder buffer into the scratch array,
        // starting at index 0.
        data.get(buffer, 0, bufferInfo.size);

        try {
            // A skip buffer closes and nulls both streams, so the null checks below make every
            // later buffer write nothing until onFormat opens new files.
            if ((bufferInfo.flags & Decoder.FLAG_SKIP) > 0) {
                if (indexStream != null) {
                    indexStream.close();
                    indexStream = null;
                }
                if (yuvStream != null) {
                    yuvStream.close();
                    yuvStream = null;
                }

                return;
            }

            if (indexStream != null) {
                // Each index record is 12 bytes: a 4-byte big-endian size, then an 8-byte pts.
                // Summing the sizes gives each frame's start in the frame file.
                indexStream.writeInt(bufferInfo.size);
                indexStream.writeLong(bufferInfo.pts);
            }

            if (yuvStream != null) {
                yuvStream.write(buffer, 0, bufferInfo.size);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.debug("CAPTURED offset:{} size:{} pts:{}", bufferInfo.offset, bufferInfo.size, bufferInfo.pts);
    }

    @Override
    public void onFormat(Decoder decoder, Decoder.VideoFormat videoFormat) {
        super.onFormat(decoder, videoFormat);

        logger.trace("decoder:{} format:{}", decoder, videoFormat);
        // Both files sit in the external storage root under fixed names, so each format change
        // replaces the previous capture.
        String yuvPath = Environment.getExternalStorageDirectory() + File.separator + "capture.rx.yuv";
        String indexPath = Environment.getExternalStorageDirectory() + File.separator + "capture.rx.index";

        try {
            // Old streams are closed before the new ones are opened, because opening a
            // FileOutputStream on the same path truncates the file.
            if (yuvStream != null) {
                yuvStream.close();
            }
            if (indexStream != null) {
                indexStream.close();
            }
            yuvStream = new FileOutputStream(yuvPath);
            indexStream = new DataOutputStream(new FileOutputStream(indexPath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.debug("CAPTURE <{}>", yuvPath);
    }
}
