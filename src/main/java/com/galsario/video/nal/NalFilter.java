package com.galsario.video.nal;

import java.nio.ByteBuffer;

/**
 * This is to extract NALs from a stream.
 */
public interface NalFilter {
    /**
     * CUT ends the current frame at the data seen so far; CONTINUE defers the decision until more
     * bytes arrive.
     */
    enum FilterResult {
        CONTINUE,
        CUT
    }

    /**
     * Extracts the NAL frame from the buffer.
     *
     * @param frame the extracted frame
     * @param buffer the buffer
     * @param frameStart starting index of the frame
     * @param buffFill the total buffered data
     * @return {@link FilterResult#CONTINUE} if more data is needed, {@link FilterResult#CUT} if frame is extracted.
     */
    FilterResult filter(NalReader.Packet frame, ByteBuffer buffer, int frameStart, int buffFill);
}
