package stubs;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the phone's display, its TextureView side: under Robolectric a TextureView never
 * gets a SurfaceTexture, as that comes from the GPU's first frame. This gives an attached, laid-out
 * TextureView with a listener one of its size, as the next frame would, and draws what was posted
 * to it (DisplaySurface) when the view is drawn, through the view's transform. Its layer is
 * composed with its alpha, as the phone's GPU shows a TextureView with no picture yet: what lies
 * behind it shows through.
 */
@Implements(value = TextureView.class, isInAndroidSdk = false)
public class DisplayTextureView extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);

        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);

        @Direct
        void draw(Canvas canvas);
    }

    @Implementation
    protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        reflector(TextureViewReflector.class, view).setSurfaceTextureListener(listener);
        view.post(this::provideSurface);
    }

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, view).onSizeChanged(w, h, oldw, oldh);
        DisplaySurface.resize(view.getSurfaceTexture(), w, h);
        view.post(this::provideSurface);
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, view).draw(canvas);
        DisplaySurface.show(view.getSurfaceTexture(), canvas, view.getWidth(), view.getHeight(), view.getTransform(null));
    }

    /**
     * Without a GPU the view is drawn through a software layer, which an opaque view leaves
     * uncleared: with no picture yet it would blank what lies behind it.
     */
    @Implementation
    protected boolean isOpaque() {
        return false;
    }

    private void provideSurface() {
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        int width = view.getWidth();
        int height = view.getHeight();
        if (listener == null || view.getSurfaceTexture() != null || !view.isAttachedToWindow() || width == 0 || height == 0) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        DisplaySurface.register(texture, width, height);
        view.setSurfaceTexture(texture);
        listener.onSurfaceTextureAvailable(texture, width, height);
    }
}
