/*
 * Bridges Java and the native xdisplay_jni library. Static wrappers forward server, session,
 * video-type, mouse and resolution calls to native methods, while native code invokes the
 * sendMessage overloads to post events to one shared Handler. setHandler chooses which Handler
 * receives those events, and until one is set, events from native code are discarded. The library
 * loads once when the class initializes; a load failure is only logged, so later native calls fail
 * with UnsatisfiedLinkError.
 */
package com.galsario.xdisplay;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppJNI {
    private static final Logger log = LoggerFactory.getLogger("ST-XDisplay");

    /**
     * Video type codes shared with native code; videoTypeName maps -1 and any unlisted value to
     * "Unknown".
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_JPEG = 0;
    public static final int TYPE_H264 = 1;

    private static Handler handler;

    private native static int nativeSetContext(Context context);
    private native static void nativeServerStart(int width, int height, int densityDpi, boolean tryUseEncoder);

    private native static void nativeServerStop();
    private native static void nativeSessionStop();

    private native static void nativeInitVideoType(int type);

    private native static void nativeSendResChange(int width, int height);

    private native static void nativeSendMouse(int button, int x, int y);

    private native static String nativeGetProperty(String name);

    private native static void nativeSwitchVideoType(int type);

    static {
        try {
            System.loadLibrary("xdisplay_jni");
        } catch (UnsatisfiedLinkError e) {
            log.error("AppJNI load library failed ex:{}", e.toString());
        }
    }

    public static int setContext(Context context) { return AppJNI.nativeSetContext(context); }

    public static void serverStart(int width, int height, int densityDpi) {
        // The encoder is requested only on API 18 (Jelly Bean MR2) or later.
        nativeServerStart(width, height, densityDpi, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public static void sessionStop() {
        log.trace("");
        nativeSessionStop();
    }

    public static void serverStop() {
        log.trace("");
        nativeServerStop();
    }

    public static void initVideoType(int type) {
        nativeInitVideoType(type);
    }

    public static void switchVideoType(int type) {
        nativeSwitchVideoType(type);
    }

    public static String videoTypeName(int type) {
        switch (type) {
            case TYPE_JPEG:
                return "JPEG";

            case TYPE_H264:
                return "H264";

            default:
                return "Unknown";
        }
    }

    public static String getProperty(String name) {
        return AppJNI.nativeGetProperty(name);
    }

    /**
     * Synchronized on the AppJNI class, so mouse events from several threads reach native code one
     * at a time.
     */
    public synchronized static void sendMouse(int button, int x, int y) {
        AppJNI.nativeSendMouse(button, x, y);
    }

    public static void sendResChange(int width, int height) {
        AppJNI.nativeSendResChange(width, height);
    }

    // Called from native code

    @Keep
    public static void sendMessage(int what, int arg1, int arg2) {
        // The handler is read into a local once, so a concurrent setHandler(null) between the
        // check and the use cannot cause a NullPointerException.
        Handler handler = AppJNI.handler;
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }

    @Keep
    public static void sendMessage(int what, int arg1, int arg2, byte[] argData) {
        Handler handler = AppJNI.handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.arg1 = arg1;
            msg.arg2 = arg2;

            // wrap shares the array rather than copying it, so the receiver sees the native
            // buffer's bytes through a ByteBuffer positioned at 0.
            msg.obj = ByteBuffer.wrap(argData);
            msg.sendToTarget();
        }
    }

    @Keep
    public static void sendMessage(int what, int arg1, int arg2, String argData) {
        Handler handler = AppJNI.handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = argData;
            msg.sendToTarget();
        }
    }

    public static void setHandler(Handler newHandler) {
        handler = newHandler;
    }
}
