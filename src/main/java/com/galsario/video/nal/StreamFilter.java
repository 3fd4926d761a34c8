package com.galsario.video.nal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An adapter to filter out chunked data from stream.
 * Each chunk is defined as 4 bytes length + 8 bytes timestamp + data.
 */
public class StreamFilter implements NalFilter {
    private DataInputStream stream;

    private long timestamp;
    private int chunkSize;
    private int consumed;

    public StreamFilter(InputStream stream) {
        setStream(stream);
    }

    @Override
    public FilterResult filter(NalReader.Packet frame, ByteBuffer buffer, int frameStart, int buffFill) {
        try {
            // Zero marks a chunk boundary, and only then is the 12-byte header (int size, long
            // timestamp) read.
            if (consumed == 0) {
                // Read the header of a new chunk
                chunkSize = stream.readInt();
                timestamp = stream.readLong();
            }

            // Fills accumulate. With chunkSize 1000, fills of 400, 400 and 300 give CONTINUE,
            // CONTINUE, CUT.
            consumed += buffFill;
            if (consumed < chunkSize) {
                // Continue to fill chunk data
                return FilterResult.CONTINUE;
            }
        }
        catch (IOException e) {
            // A read failure ends the current chunk
        }

        // Also reached after a read failure, and the frame then keeps the last timestamp read.
        consumed = 0;

        if (frame != null) {
            frame.timestamp = timestamp;
        }

        return FilterResult.CUT;
    }

    /**
     * Sets the chunked format data stream.
     */
    public void setStream(InputStream stream) {
        this.stream = new DataInputStream(stream);
    }
}
