package stubs;

import com.galsario.video.Decoder;
import com.galsario.xdisplay.DecoderInputImplNative;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library xdisplay_jni, the decoder input's side: each instance id reads
 * the stream that the PC (stubs.Pc) sends, format first, then one frame per read, blocking until
 * the frame is due; a size of 0 ends the stream, and close unblocks the reader.
 */
@Implements(value = DecoderInputImplNative.class, isInAndroidSdk = false)
public class ShadowDecoderInputImplNative {

    @Implementation
    protected void nativeOpen(int iid) {
        Pc.open(iid);
    }

    @Implementation
    protected boolean nativeReadFormat(int iid, Decoder.VideoFormat videoFormat) {
        return Pc.readFormat(iid, videoFormat);
    }

    @Implementation
    protected void nativeReadBuffer(int iid, Decoder.VideoBufferInfo bufferInfo, ByteBuffer buffer) {
        Pc.readBuffer(iid, bufferInfo, buffer);
    }

    @Implementation
    protected void nativeClose(int iid) {
        Pc.close(iid);
    }
}
