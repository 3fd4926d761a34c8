/*
 * Records the compressed stream that passes through a hook chain into two fixed files in external
 * storage, while passing every call on to the next hook. open deletes and recreates the files and
 * opens streams on them. processBuffer lets the next hook fill the buffer first, then appends the
 * bytes at the reported offset and size to the .h264 file and a size-then-pts record to the index.
 * close closes both streams and forwards the call. Unlike ForwardingHook, next is called with no
 * null check, so this hook needs a non-null next.
 */
package com.galsario.video;

import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingHook implements DecoderHook {
    private FileOutputStream h264Stream;
    private File h264File;
    private DataOutputStream indexStream;
    private File indexFile;
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    private final String h264Path = Environment.getExternalStorageDirectory() + "/libVideo.h264";
    private final String indexPath = Environment.getExternalStorageDirectory() + "/libVideo.index";

    private DecoderHook next;

    public RecordingHook(DecoderHook next) {
        this.next = next;
    }

    @Override
    public void open(@NonNull Decoder decoder) {
        // 打开文件
        h264File = new File(h264Path);
        indexFile = new File(indexPath);
        // Old files are deleted and recreated so each open starts with empty files. Any failure is
        // printed, and open still forwards to next.
        try {
            if (h264File.exists()) {
                h264File.delete();
            }
            if (indexFile.exists()) {
                indexFile.delete();
            }
            h264File.createNewFile();
            indexFile.createNewFile();
            h264Stream = new FileOutputStream(h264File);
            indexStream = new DataOutputStream(new FileOutputStream(indexFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.debug("recorder file is open");
        next.open(decoder);
    }

    @Override
    public Decoder.VideoFormat getFormat(@NonNull Decoder decoder) {
        return next.getFormat(decoder);
    }

    @Override
    public Decoder.VideoBufferInfo processBuffer(@NonNull Decoder decoder, @NonNull ByteBuffer buffer) {
        // next runs first, so the returned info gives the offset and size of the data to
        // record.
        Decoder.VideoBufferInfo info = next.processBuffer(decoder, buffer);
        // When the streams are not open, or the buffer has no accessible backing array (for
        // example a direct ByteBuffer), nothing is recorded but info is still returned.
        if (null == h264Stream || null == indexStream) return info;

        if (!buffer.hasArray()) return info;

        try {
            logger.debug("recorder file is write");

            int size = info.size;
            long pts = info.pts;
            int offset = info.offset;
            // Writes the backing-array bytes from info.offset through info.offset+size-1.
            h264Stream.write(buffer.array(), offset, size);
            // Index records are 12 bytes in big-endian order: an int size, then a long pts.
            indexStream.writeInt(size);
            indexStream.writeLong(pts);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    public void close(@NonNull Decoder decoder) {
        // 关闭文件
        if (null != h264Stream) {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close and close still reach next.
            try {
                h264Stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (null != indexStream) {
            try {
                indexStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        logger.debug("recorder file is close");
        next.close(decoder);
    }

}
