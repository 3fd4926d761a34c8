package stubs;

import android.content.Context;

import com.galsario.xdisplay.AppJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native library xdisplay_jni, AppJNI's side: the app's server that the PC
 * (stubs.Pc) connects to. The library's genuineness check (nativeSetContext) cannot verify this
 * build's signature, so it answers INVALID (2), always. The library's load in AppJNI's static block
 * is a no-op under Robolectric.
 */
@Implements(value = AppJNI.class, isInAndroidSdk = false)
public class ShadowAppJNI {
    private static final int INVALID = 2;

    @Implementation
    protected static int nativeSetContext(Context context) {
        return INVALID;
    }

    @Implementation
    protected static void nativeServerStart(int width, int height, int densityDpi, boolean tryUseEncoder) {
        Pc.serverStart();
    }

    @Implementation
    protected static void nativeServerStop() {
        Pc.serverStop();
    }

    @Implementation
    protected static void nativeSessionStop() {
        Pc.sessionStop();
    }

    @Implementation
    protected static void nativeInitVideoType(int type) {
        Pc.setVideoType(type);
    }

    @Implementation
    protected static void nativeSwitchVideoType(int type) {
        Pc.setVideoType(type);
    }

    @Implementation
    protected static void nativeSendMouse(int button, int x, int y) {
        Pc.mouse(button, x, y);
    }

    @Resetter
    public static void reset() {
        Pc.reset();
    }
}
