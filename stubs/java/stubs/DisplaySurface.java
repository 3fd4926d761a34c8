package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the phone's display, its buffer side: a Surface made from the SurfaceTexture of a
 * TextureView (DisplayTextureView) gets a bitmap buffer that lockCanvas draws into and
 * unlockCanvasAndPost shows in that TextureView. Used in Robolectric's NATIVE graphics mode (the
 * one that draws pixels); in LEGACY mode Robolectric's own Surface shadow stays.
 */
@Implements(value = Surface.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true,
        shadowPicker = DisplaySurface.Picker.class)
public class DisplaySurface extends ShadowNativeSurface {
    private static final long LOCKED = 1L << 40;
    private static final AtomicLong lastHandle = new AtomicLong(0x7d150000L);
    private static final Map<SurfaceTexture, Buffer> textures = new WeakHashMap<>();
    private static final Map<Long, Buffer> handles = new ConcurrentHashMap<>();

    @RealObject
    private Surface surface;

    /** What a SurfaceTexture holds: its size, the buffer drawn into and the one shown. */
    static final class Buffer {
        int width;
        int height;
        Bitmap back;
        Bitmap front;
        long posts;
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, DisplaySurface.class);
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockHardwareCanvas();
    }

    /** Gives a TextureView's SurfaceTexture a buffer of the view's size. */
    static void register(SurfaceTexture texture, int width, int height) {
        Buffer buffer = new Buffer();
        buffer.width = width;
        buffer.height = height;
        synchronized (textures) {
            textures.put(texture, buffer);
        }
    }

    /** The SurfaceTexture's default buffer size follows its view. */
    static void resize(SurfaceTexture texture, int width, int height) {
        Buffer buffer = buffer(texture);
        if (buffer != null) {
            synchronized (buffer) {
                buffer.width = width;
                buffer.height = height;
            }
        }
    }

    /** The size of the buffers that a producer such as a video decoder queues, as a native window's. */
    static void setBuffersGeometry(Surface surface, int width, int height) {
        if (Shadow.extract(surface) instanceof DisplaySurface) {
            Buffer buffer = handles.get((long) ReflectionHelpers.getField(surface, "mNativeObject"));
            if (buffer != null) {
                synchronized (buffer) {
                    buffer.width = width;
                    buffer.height = height;
                }
            }
        }
    }

    /** Draws the last posted buffer over the view's bounds, through the view's transform. */
    static void show(SurfaceTexture texture, Canvas canvas, int viewWidth, int viewHeight, Matrix transform) {
        Buffer buffer = buffer(texture);
        if (buffer == null) {
            return;
        }
        synchronized (buffer) {
            if (buffer.front != null) {
                canvas.save();
                canvas.concat(transform);
                canvas.drawBitmap(buffer.front, null, new Rect(0, 0, viewWidth, viewHeight), null);
                canvas.restore();
            }
        }
    }

    /** How many buffers have been posted to all displays so far. */
    public static long posts() {
        long posts = 0;
        for (Buffer buffer : handles.values()) {
            posts += buffer.posts;
        }
        return posts;
    }

    private static Buffer buffer(SurfaceTexture texture) {
        synchronized (textures) {
            return texture == null ? null : textures.get(texture);
        }
    }

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        Buffer buffer = buffer(texture);
        if (buffer == null) {
            return ShadowNativeSurface.nativeCreateFromSurfaceTexture(texture);
        }
        long handle = lastHandle.incrementAndGet();
        handles.put(handle, buffer);
        return handle;
    }

    @Implementation
    protected static long nativeLockCanvas(long handle, Canvas canvas, Rect dirty) {
        Buffer buffer = handles.get(handle);
        if (buffer == null) {
            return ShadowNativeSurface.nativeLockCanvas(handle, canvas, dirty);
        }
        synchronized (buffer) {
            if (buffer.back == null || buffer.back.getWidth() != buffer.width || buffer.back.getHeight() != buffer.height) {
                buffer.back = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888);
            }
            canvas.setBitmap(buffer.back);
            if (dirty != null) {
                dirty.set(0, 0, buffer.width, buffer.height);
            }
        }
        return handle | LOCKED;
    }

    @Implementation
    protected static void nativeUnlockCanvasAndPost(long locked, Canvas canvas) {
        Buffer buffer = handles.get(locked & ~LOCKED);
        if (buffer == null) {
            ShadowNativeSurface.nativeUnlockCanvasAndPost(locked, canvas);
            return;
        }
        canvas.setBitmap(null);
        synchronized (buffer) {
            Bitmap shown = buffer.front;
            buffer.front = buffer.back;
            buffer.back = shown;
            buffer.posts++;
        }
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        if ((handle & LOCKED) != 0 && handles.containsKey(handle & ~LOCKED)) {
            return;
        }
        if (handles.remove(handle) == null) {
            ShadowNativeSurface.nativeRelease(handle);
        }
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return handles.containsKey(handle) || ShadowNativeSurface.nativeIsValid(handle);
    }

    /** The display has no GPU here: a hardware canvas is a software one on the same buffer. */
    @Implementation
    protected Canvas lockHardwareCanvas() {
        if (handles.containsKey((long) ReflectionHelpers.getField(surface, "mNativeObject"))) {
            return surface.lockCanvas(null);
        }
        return reflector(SurfaceReflector.class, surface).lockHardwareCanvas();
    }
}
