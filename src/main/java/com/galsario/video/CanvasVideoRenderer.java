/*
 * Draws decoded frames onto a Surface with a Canvas on a dedicated thread instead of letting the
 * view transform the output. onBuffer copies each frame into an RGB_565 Bitmap sized from the last
 * onFormat and flags a redraw. The DrawTask thread starts when a surface arrives and stops when it
 * is lost. It waits on this object's monitor and paints the bitmap, scaled and offset, over a
 * black background. The renderer registers as the view's TransformInterceptor, so scale and offset
 * changes reach DrawTask rather than the view.
 */
package com.galsario.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;

import annotations.Locked;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasVideoRenderer extends RenderListener implements BaseVideoRender.TransformInterceptor {
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    private final boolean useHardwareCanvas;
    private Surface surface;

    private Bitmap bitmap;

    private DrawTask drawTask = new DrawTask();

    private Thread renderThread;

    private int videoWidth;
    private int videoHeight;

    public CanvasVideoRenderer(BaseVideoRender video) {
        super(video);
        logger.trace("");
        video.setTransformInterceptor(this);

        // Decided once per instance from the platform version.
        useHardwareCanvas = HardwareCanvasSupport.supportsHardwareCanvas();
    }

    private static class HardwareCanvasSupport {
        public static boolean supportsHardwareCanvas() {
            // The hardware canvas is used from API 23 (M) onward except on API 29 (Q), which takes
            // the software lockCanvas path.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return false;
            } else return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }
    }

    private class DrawTask implements Runnable {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect rect = new Rect();

        private float offsetX = 0;
        private float offsetY = 0;
        private float scale = 1f;

        /**
         * Set by requestDraw and cleared only once a canvas was locked, so a failed lock leaves it
         * set and the loop tries again on its next pass.
         */
        private boolean needsDraw = false;

        /**
         * Callers such as onBuffer and setTransform may already hold the monitor, which is
         * reentrant; notifyAll wakes the draw thread from its wait.
         */
        void requestDraw() {
            synchronized (CanvasVideoRenderer.this) {
                needsDraw = true;
                CanvasVideoRenderer.this.notifyAll();
            }
        }

        /**
         * Asks for a redraw only when at least one value differs, so repeating the same transform
         * costs nothing.
         */
        void setTransform(float scale, float offsetX, float offsetY) {
            synchronized (CanvasVideoRenderer.this) {
                if (this.scale != scale || offsetX != this.offsetX || offsetY != this.offsetY) {
                    this.scale = scale;
                    this.offsetX = offsetX;
                    this.offsetY = offsetY;

                    requestDraw();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void run() {
            try {
                // Interruption is checked on each pass; an interrupt during wait raises
                // InterruptedException, which ends the loop through the outer catch.
                while (!Thread.interrupted()) {
                    Canvas canvas;

                    // The whole lock, draw and post cycle holds the monitor, so onBuffer cannot
                    // replace or refill the bitmap in the middle of a draw.
                    synchronized (CanvasVideoRenderer.this) {
                        if (bitmap != null && needsDraw) {
                            if (useHardwareCanvas) {
                                try {
                                    canvas = surface.lockHardwareCanvas();
                                } catch (IllegalStateException | IllegalArgumentException | Surface.OutOfResourcesException e) {
                                    logger.error("lockCanvas exception:\n", e);
                                    canvas = null;
                                } catch (Exception e) {
                                    logger.error("lockCanvas exception:\n", e);
                                    canvas = null;
                                }
                            } else {
                                try {
                                    canvas = surface.lockCanvas(null);
                                } catch (IllegalStateException | IllegalArgumentException | Surface.OutOfResourcesException e) {
                                    logger.error("lockCanvas exception:\n", e);
                                    canvas = null;
                                } catch (Exception e) {
                                    logger.error("lockCanvas exception:\n", e);
                                    canvas = null;
                                }
                            }

                            if (canvas != null) {
                                canvas.drawColor(Color.BLACK);
                                // The destination is the video size scaled, then shifted. For
                                // example, video 1280x720 at scale 0.5 with offset (10, 20) gives
                                // left 10, top 20, right 650 and bottom 380. drawBitmap, given a
                                // null source rect, stretches the whole bitmap into it.
                                rect.set((int) offsetX, (int) offsetY, (int) (videoWidth * scale + offsetX), (int) (videoHeight * scale + offsetY));

                                try {
                                    canvas.drawBitmap(bitmap, null, rect, paint);
                                } catch (Exception e) {
                                    logger.error("drawBitmap exception:\n", e);
                                }

                                // Cleared even when drawBitmap threw, so the same frame is not
                                // drawn again until the next request.
                                needsDraw = false;
                                try {
                                    surface.unlockCanvasAndPost(canvas);
                                } catch (Exception e) {
                                    logger.error("unlockCanvasAndPost exception:\n", e);
                                }
                            } else {
                                logger.error("Failed to lock canvas");
                            }
                        } else {
                            // With nothing to draw, the thread sleeps until requestDraw notifies;
                            // wait releases the monitor in the meantime.
                            CanvasVideoRenderer.this.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                logger.warn("DrawTask exception:\n", e);
            }
        }
    }

    @NonNull
    private synchronized Bitmap allocateBitmap(int width, int height) {
        if (this.bitmap != null) {
            if (this.bitmap.getWidth() != width || this.bitmap.getHeight() != height) {
                logger.info("Buffer not large enough for Bitmap pixels, need reallocate Bitmap");
                this.bitmap.recycle();
                this.bitmap = null;
            }
        }

        if (this.bitmap == null) {
            if (width > 0 & height > 0) {
                this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                logger.info("allocate Bitmap size:{} x {}, video size:{} x {}", width, height, videoWidth, videoHeight);
            } else {
                logger.warn("allocate Bitmap size:{} x {}, width and height must be > 0", width, height);
            }
        }
        return this.bitmap;
    }

    @Override
    @Locked
    public boolean intercept(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotate, float scale, float offsetX, float offsetY) {
        // in this render, use DrawTask directly draw image to screen, so redirect the transform here
        drawTask.setTransform(scale, offsetX, offsetY);
        return true;
    }

    @Override
    public void onBuffer(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer buffer) {
        super.onBuffer(decoder, info, buffer);
        synchronized (this) {
            try {
                // Dimensions come from the last onFormat, and for RGB_565 the buffer needs two
                // bytes per pixel. A short buffer makes the copy throw, and the catches below log
                // it.
                bitmap = allocateBitmap(videoWidth, videoHeight);
                if (bitmap != null) {
                    bitmap.copyPixelsFromBuffer(buffer);
                } else {
                    logger.warn("CanvasRender allocateBitmap failed, video size:{}x{}", videoWidth, videoHeight);
                }
            } catch (IllegalArgumentException e) {
                logger.info("video size:{}x{}", videoWidth, videoHeight);
                logger.error("CanvasRender allocateBitmap IllegalArgumentException:\n", e);
            } catch (IllegalStateException e) {
                logger.info("video size:{}x{}, bitmap:{}x{}", videoWidth, videoHeight, bitmap == null ? null : bitmap.getWidth(), bitmap == null ? null : bitmap.getHeight());
                logger.error("CanvasRender copyPixelsFromBuffer IllegalStateException:\n", e);
            } catch (Exception e) {
                logger.error("CanvasRender onBuffer Exception:\n", e);
            }
            // A redraw is requested even when allocation or copy failed, so the current transform
            // is still applied to whatever the bitmap holds.
            drawTask.requestDraw();
        }
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        logger.trace("");
        try {
            if (renderThread != null) {
                // The draw thread is interrupted and joined before the surface field is cleared,
                // so it is no longer drawing to the surface when this returns.
                renderThread.interrupt();
                renderThread.join();
                renderThread = null;
            }
        } catch (InterruptedException e) {
            logger.warn("Failed to join worker", e);
        }
        this.surface = null;
    }

    @Override
    public void onFormat(Decoder decoder, Decoder.VideoFormat format) {
        super.onFormat(decoder, format);
        // Only the size is kept; the rotation is logged and not used by this renderer.
        if (videoWidth != format.width || videoHeight != format.height) {
            logger.info("Video size changed, from {} x {} to {} x {}, rotate:{}", videoWidth, videoHeight, format.width, format.height, format.rotate);
            videoWidth = format.width;
            videoHeight = format.height;
        }
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        super.onSurfaceAvailable(surface);
        logger.trace("");
        this.surface = surface;
        // The draw thread starts only while none is running; a new surface arriving during that
        // time just replaces the field the thread reads.
        if (renderThread == null) {
            renderThread = new Thread(drawTask);
            renderThread.setName("CanvasRender");
            renderThread.start();
        }
    }
}
