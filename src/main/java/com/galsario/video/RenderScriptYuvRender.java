/*
 * Converts each YV12 frame to RGBA with RenderScript's YUV-to-RGB intrinsic and sends the result
 * straight to the output Surface. onFormat builds the input and output allocations for the frame
 * size, and onSurfaceAvailable stores the surface. onBuffer binds the output allocation to the
 * surface, copies the frame bytes into the input allocation, runs the script and posts the result
 * with ioSend. onFormat must run before the first buffer arrives on a surface, because onBuffer
 * uses both allocations directly.
 */
package com.galsario.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.KITKAT)
public class RenderScriptYuvRender extends RenderListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    private Surface surface;
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;

    private Allocation inputAllocation;
    private Allocation outputAllocation;

    private byte[] yuvBuffer;

    private int width, height;

    /**
     * Starts at -1 so that a first format with rotation 0 still counts as a change.
     */
    private int rotation = -1;

    private boolean surfaceBound;

    public RenderScriptYuvRender(BaseVideoRender video, Context context) {
        super(video);
        logger.trace("");
        renderScript = RenderScript.create(context);
        // The intrinsic produces 4-byte elements, matching the RGBA_8888 output allocation built
        // in onFormat.
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    /**
     * Formats up to length bytes from offset as upper-case hex pairs, 16 per line. length is
     * clipped to what remains in data, so offset 10 into 20 bytes yields at most 10 pairs.
     */
    private String toHexString(byte[] data, int offset, int length) {
        StringBuffer hex = new StringBuffer();
        length = Math.min(length, data.length - offset);
        for (int i = 0; i < length; i++) {
            hex.append(String.format(Locale.US, "%02X ", data[i + offset]));
            if ((i + 1) % 16 == 0) {
                hex.append("\n");
            }
        }

        return hex.toString().trim();
    }

    @Override
    public void onBuffer(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer buffer) {
        super.onBuffer(decoder, info, buffer);
        if (surface == null) {
            return;
        }
        // The surface is bound on the first frame after it arrives. onSurfaceAvailable and a new
        // output allocation in onFormat reset the flag, so a new surface or allocation gets bound.
        // outputAllocation must already exist from onFormat.
        if (!surfaceBound) {
            surfaceBound = true;
            outputAllocation.setSurface(surface);
        }

        // The copy array grows to the largest frame seen and never shrinks; only its first
        // info.size bytes hold the current frame.
        if (yuvBuffer == null || yuvBuffer.length < info.size) {
            yuvBuffer = new byte[info.size];
        }

        // The buffer's position is moved to the frame start and is left just past the frame
        // afterwards.
        buffer.position(info.offset);
        buffer.get(yuvBuffer, 0, info.size);
        inputAllocation.copyFrom(yuvBuffer);
        yuvToRgbScript.forEach(outputAllocation);
        outputAllocation.ioSend();
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        logger.trace("");
        this.surface = null;
    }

    @Override
    public void onFormat(Decoder decoder, Decoder.VideoFormat format) {
        super.onFormat(decoder, format);
        // Allocations are rebuilt only when the size changes; the output is flagged
        // USAGE_IO_OUTPUT so it can be attached to a Surface.
        if (this.width != format.width || this.height != format.height) {
            this.width = format.width;
            this.height = format.height;
            logger.info("Video size changed {}x{}", width, height);
            Type.Builder yuvBuilder = new Type.Builder(renderScript, Element.YUV(renderScript));
            yuvBuilder.setX(width);
            yuvBuilder.setY(height);
            yuvBuilder.setYuvFormat(ImageFormat.YV12);
            inputAllocation = Allocation.createTyped(renderScript, yuvBuilder.create(), Allocation.USAGE_SCRIPT);
            yuvToRgbScript.setInput(inputAllocation);

            Type.Builder rgbaBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            rgbaBuilder.setX(width);
            rgbaBuilder.setY(height);
            outputAllocation = Allocation.createTyped(renderScript, rgbaBuilder.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
            surfaceBound = false;
        }

        if (this.rotation != format.rotate) {
            this.rotation = format.rotate;
            logger.info("Video rotation changed {}", rotation);
        }
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        super.onSurfaceAvailable(surface);
        logger.trace("");
        this.surface = surface;
        this.surfaceBound = false;
    }

    /**
     * Lower-case counterpart of toHexString that logs each 16-byte row at debug level, then the
     * remaining partial row, which is an empty line when the count is a multiple of 16 or zero.
     */
    public void logHexDump(byte[] data, int offset, int length) {
        int total = Math.min(length, data.length - offset);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < total; i++) {
            buffer.append(String.format(Locale.US, "%02x", data[i + offset]));
            if ((i + 1) % 16 == 0) {
                logger.debug(buffer.toString());
                buffer = new StringBuffer();
            } else {
                buffer.append(" ");
            }
        }
        logger.debug(buffer.toString());
    }
}
