/*
 * Keeps the video size, view size, rotation and a scale/offset transform for a video view, and
 * passes changes to a subclass through applyViewTransform. The rotation and size setters return
 * early when nothing changed. Otherwise they store the new values, forward sizes to an attached
 * DisplayController and its listener, and call updateView. The controller's observer copies scale
 * and offsets back in and also triggers updateView. A TransformInterceptor may take over the
 * transform; otherwise applyViewTransform runs on the handler's thread, posted there when needed,
 * while surfaces from subclasses are relayed to one SurfaceCallback.
 */
package com.galsario.video;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.Keep;

import com.galsario.xdisplay.display.DisplayController;
import com.galsario.xdisplay.display.DisplayState;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseVideoRender {
    private final Logger logger = LoggerFactory.getLogger("ST-Video");

    private int videoWidth;
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;
    private float scale;
    private int offsetX;
    private int offsetY;
    private int rotation;

    private Surface surface;
    private SurfaceCallback surfaceCallback;

    private OnSessionViewStatusChangeListener sessionListener;

    private TransformInterceptor transformInterceptor;

    private DisplayController session;

    /**
     * The observable is cast to DisplayState, so it must be one. Scale and offset are copied from
     * it before the view is updated.
     */
    private Observer sessionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            DisplayState status = (DisplayState) observable;

            BaseVideoRender.this.offsetX = status.getOffsetX();
            BaseVideoRender.this.offsetY = status.getOffsetY();
            BaseVideoRender.this.scale = status.getScale();

            updateView();
        }
    };

    /**
     * Bound to the looper of the thread that constructs this object, so whenever
     * applyViewTransform runs it runs on that thread.
     */
    private final Handler handler;

    /**
     * The interceptor receives the current sizes, rotation, scale and offsets, and returning true
     * skips applyViewTransform. The posted runnable reads the fields when it runs, not when it is
     * posted, so several quick changes may each post yet all apply the latest values.
     */
    private void updateView() {
        if (transformInterceptor != null && transformInterceptor.intercept(viewWidth, viewHeight, videoWidth, videoHeight, rotation, getScale(), getOffsetX(), getOffsetY())) {
            logger.trace("");
            return;
        }
        if (handler.getLooper() == Looper.myLooper()) {
            applyViewTransform(viewWidth, viewHeight, videoWidth, videoHeight, rotation);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyViewTransform(viewWidth, viewHeight, videoWidth, videoHeight, rotation);
                }
            });
        }
    }

    protected final int getOffsetX() {
        return offsetX;
    }

    protected final int getOffsetY() {
        return offsetY;
    }

    protected final float getScale() {
        return scale;
    }

    /**
     * Subclasses get sizes and rotation as arguments and read scale and offsets through the
     * getters.
     */
    @Keep
    protected abstract void applyViewTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotation);

    /**
     * A changed rotation only triggers updateView; the controller and listener are not told about
     * it.
     */
    public void setRotation(int rotation) {
        if (this.rotation == rotation) {
            return;
        }
        logger.trace("rotate:{}", rotation);
        this.rotation = rotation;
        updateView();
    }

    /**
     * Here the controller gets the video size before the view size, the reverse of setViewSize.
     * The listener gets the old and new video size plus the current view size, but only when a
     * session is set; updateView runs either way.
     */
    public void setVideoSize(int width, int height) {
        if (this.videoWidth == width && this.videoHeight == height) {
            return;
        }
        logger.trace("width:{} height:{}", width, height);

        int oldVideoWidth = this.videoWidth;
        int oldVideoHeight = this.videoHeight;

        this.videoWidth = width;
        this.videoHeight = height;

        if (this.session != null) {
            session.setVideoSize(videoWidth, videoHeight);
            session.setViewSize(viewWidth, viewHeight);
            if (sessionListener != null) {
                sessionListener.onViewSizeChanged(oldVideoWidth, oldVideoHeight, videoWidth, videoHeight, viewWidth, viewHeight);
            } else {
                logger.warn("OnSessionViewStatusChangeListener null Exception");
            }
        }

        updateView();
    }

    public final void setViewSize(int width, int height) {
        logger.trace("width:{} height:{}", width, height);
        if (this.viewWidth == width && this.viewHeight == height) {
            return;
        }

        int oldViewWidth = this.viewWidth;
        int oldViewHeight = this.viewHeight;

        this.viewWidth = width;
        this.viewHeight = height;

        // Scale and offsets are read from the controller before the new sizes are handed over, so
        // the listener sees the transform as it was for the old view size.
        if (this.session != null) {
            DisplayState status = session.getStatus();
            float oldScale = status.getScale();
            int oldOffsetX = status.getOffsetX();
            int oldOffsetY = status.getOffsetY();

            session.setViewSize(viewWidth, viewHeight);
            session.setVideoSize(videoWidth, videoHeight);
            if (sessionListener != null) {
                sessionListener.onViewStatusChanged(oldViewWidth, oldViewHeight, viewWidth, viewHeight, oldScale, oldOffsetX, oldOffsetY, videoWidth, videoHeight);
            } else {
                logger.warn("OnSessionViewStatusChangeListener null Exception");
            }
        }

        updateView();
    }

    protected final void attachSurface(Surface surface) {
        this.surface = surface;
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceAvailable(surface);
        }
    }

    /**
     * The stored surface is cleared before notifying, so a callback registered afterwards is not
     * offered the destroyed surface.
     */
    protected final void detachSurface(Surface surface) {
        this.surface = null;
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceDestroyed(surface);
        }
    }

    /**
     * A surface that is already attached is replayed to the new callback at once, so registering
     * after attachSurface still delivers onSurfaceAvailable.
     */
    public final BaseVideoRender setSurfaceCallback(SurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
        if (surfaceCallback != null && surface != null) {
            surfaceCallback.onSurfaceAvailable(surface);
        }
        return this;
    }

    protected BaseVideoRender() {
        logger.trace("");
        handler = new Handler();
    }

    public final void setTransformInterceptor(TransformInterceptor transformInterceptor) {
        this.transformInterceptor = transformInterceptor;
    }

    public void setSessionListener(OnSessionViewStatusChangeListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * session must not be null, since addObserver is called on it directly. A controller set
     * earlier keeps this observer, because nothing here removes it.
     */
    public final BaseVideoRender setSession(DisplayController session) {
        this.session = session;
        this.session.addObserver(sessionObserver);
        return this;
    }

    /**
     * Returning true means the implementer applies the transform itself, and applyViewTransform is
     * skipped for that change.
     */
    public interface TransformInterceptor {
        boolean intercept(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotate, float scale, float offsetX, float offsetY);
    }

    public interface SurfaceCallback {
        public void onSurfaceDestroyed(Surface surface);
        public void onSurfaceAvailable(Surface surface);
    }

    /**
     * onViewSizeChanged follows a video size change and onViewStatusChanged a view size change;
     * both fire only while a session is set.
     */
    public interface OnSessionViewStatusChangeListener {
        void onViewSizeChanged(int oldVideoWidth, int oldVideoHeight, int newVideoWidth, int newVideoHeight, int viewWidth, int viewHeight);
        void onViewStatusChanged(int oldViewWidth, int oldViewHeight, int newViewWidth, int newViewHeight, float oldScale, int oldOffsetX, int oldOffsetY, int videoWidth, int videoHeight);
    }
}
