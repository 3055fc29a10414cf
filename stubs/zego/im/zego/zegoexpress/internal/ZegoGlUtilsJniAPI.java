// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.internal;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * JNI entry points of the GL utils. Each new instance gets its own handle; the GL work itself needs the native
 * engine, so every call reports status 0 (success) and no texture (0).
 */
public class ZegoGlUtilsJniAPI {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public static long createGlUtilsJni() {
        return nextHandle.getAndIncrement();
    }

    public static void destroyGlUtilsJni(long instance) {
    }

    public static int createContextJni(long instance, long shareContext, boolean useGl3) {
        return 0;
    }

    public static void destroyContextJni(long instance) {
    }

    public static int createWindowSurfaceJni(long instance, Object surface, int viewWidth, int viewHeight) {
        return 0;
    }

    public static void destroyWindowSurfaceJni(long instance) {
    }

    public static void setCropModeJni(long instance, int mode) {
    }

    public static void setRotationJni(long instance, int rotation) {
    }

    public static void enableMirrorJni(long instance, boolean enable) {
    }

    public static int getOesTextureJni(long instance) {
        return 0;
    }

    public static int makeCurrentJni(long instance) {
        return 0;
    }

    public static int drawOesToTextureJni(long instance, int oesTexture, float[] matrix, int width, int height) {
        return 0;
    }

    public static int drawOesToSurfaceJni(long instance, int oesTexture, float[] matrix, int width, int height, long timestamp) {
        return 0;
    }

    public static int drawTextureToSurfaceJni(long instance, int srcTexture, int width, int height, long timestamp) {
        return 0;
    }

    public static int drawRgbToSurfaceJni(long instance, Buffer rgbBuffer, int width, int height, int stride) {
        return 0;
    }

    public static int drawYuvToSurfaceJni(long instance, Buffer[] yuvPlanes, int width, int height, int[] strides, int format) {
        return 0;
    }
}
