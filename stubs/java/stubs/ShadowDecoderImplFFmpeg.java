/*
 * Decodes H.264 access units with jcodec's H264Decoder into planes that nativeOpen sizes to
 * dimensions rounded up to a multiple of 16, so nativeOpen must come before nativeProcess, and
 * nativeProcess returns null once nativeClose or nativeRelease has dropped the decoder. Each
 * picture is converted to RGB, whose signed samples are shifted by 128, and either drawn as an
 * ARGB bitmap on the surface that attach and detach set under the instance lock, or packed as
 * native-order RGB_565 in a direct buffer.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

import com.galsario.video.Decoder;
import com.galsario.video.DecoderImplFFmpeg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for FFmpeg (libraries avutil, avcodec, swscale and video): decodes the H.264 stream
 * with jcodec's pure-Java decoder. In BUFFER mode each picture comes back as RGB_565 pixels
 * (pixel format 4); in SURFACE mode it is drawn on the attached surface, sized to the video as a
 * native window would be, and nothing comes back.
 */
@Implements(value = DecoderImplFFmpeg.class, isInAndroidSdk = false)
public class ShadowDecoderImplFFmpeg {
    private static final int MODE_SURFACE = 2;
    private static final int PIXEL_FORMAT_RGB_565 = 4;

    private H264Decoder decoder;
    private byte[][] planes;
    private int mode;
    private int pixelFormat;
    private Surface surface;

    @Implementation
    protected long nativeCreate() {
        return 1;
    }

    @Implementation
    protected void nativeRelease(long ptr) {
        decoder = null;
    }

    /** Opens a decoder for the given size; answers the size of the input buffer it needs. */
    @Implementation
    protected int nativeOpen(long ptr, int width, int height, int mode, int pixelFmt) {
        this.mode = mode;
        this.pixelFormat = pixelFmt;
        decoder = new H264Decoder();
        int w = (width + 15) & ~15;
        int h = (height + 15) & ~15;
        planes = Picture.create(w, h, ColorSpace.YUV420J).getData();
        return Math.max(w * h * 3 / 2, 1 << 16);
    }

    @Implementation
    protected void nativeClose(long ptr) {
        decoder = null;
    }

    @Implementation
    protected ByteBuffer nativeProcess(long ptr, Decoder.VideoBufferInfo info, Decoder.VideoFormat format, ByteBuffer buffer) {
        if (decoder == null) {
            return null;
        }
        ByteBuffer data = buffer.duplicate();
        data.limit(info.offset + info.size).position(info.offset);
        Picture picture = decoder.decodeFrame(data.slice(), planes);
        if (picture == null) {
            // SPS and PPS only: kept for the pictures that follow.
            return null;
        }
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        format.width = width;
        format.height = height;
        format.rotate = 0;

        byte[] p = rgb.getPlaneData(0);
        int stride = rgb.getWidth() * 3;
        if (mode == MODE_SURFACE) {
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * stride + x * 3;
                    argb[y * width + x] = 0xff000000 | ((p[i] + 128) << 16) | ((p[i + 1] + 128) << 8) | (p[i + 2] + 128);
                }
            }
            draw(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
            return null;
        }
        if (pixelFormat != PIXEL_FORMAT_RGB_565) {
            throw new IllegalArgumentException("pixel format " + pixelFormat);
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.nativeOrder());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * stride + x * 3;
                int r = p[i] + 128;
                int g = p[i + 1] + 128;
                int b = p[i + 2] + 128;
                pixels.putShort((short) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)));
            }
        }
        pixels.rewind();
        return pixels;
    }

    @Implementation
    protected void nativeAttachSurface(long ptr, Surface s, int transform) {
        synchronized (this) {
            surface = s;
        }
    }

    @Implementation
    protected void nativeDetachSurface(long ptr, Surface s) {
        synchronized (this) {
            surface = null;
        }
    }

    private synchronized void draw(Bitmap frame) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        DisplaySurface.setBuffersGeometry(surface, frame.getWidth(), frame.getHeight());
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(frame, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
    }
}
