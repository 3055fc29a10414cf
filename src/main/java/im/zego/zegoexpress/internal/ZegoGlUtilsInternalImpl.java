/*
 * Wraps a native GL helper handle behind the ZegoGlUtils API. createGlUtils obtains the handle
 * from JNI and stores it in the new instance, and destroyGlUtils hands it back. Each instance
 * method forwards that handle, plus its arguments, to the matching ZegoGlUtilsJniAPI call. Methods
 * that report a status map the native integer to ZegoGlStatus; getOesTexture and drawOesToTexture
 * return the native integer unchanged.
 */
package im.zego.zegoexpress.internal;

import im.zego.zegoexpress.ZegoGlUtils;
import im.zego.zegoexpress.constants.ZegoVideoFrameFormat;

import java.nio.Buffer;

public final class ZegoGlUtilsInternalImpl extends ZegoGlUtils {
    /**
     * Handle returned by createGlUtilsJni; each instance method passes it as the first JNI
     * argument. It is never changed after construction, even by destroyGlUtils.
     */
    private long nativeInstance = 0;

    public ZegoGlUtilsInternalImpl(long instance) {
        nativeInstance = instance;
    }

    public long getNativeInstance() {
        return this.nativeInstance;
    }

    static public ZegoGlUtils createGlUtils() {
        return new ZegoGlUtilsInternalImpl(ZegoGlUtilsJniAPI.createGlUtilsJni());
    }

    /**
     * Only instances of this class reach the native destroy call. A null argument or another
     * ZegoGlUtils subclass fails the instanceof test and returns without doing anything.
     */
    static public void destroyGlUtils(ZegoGlUtils instance) {
        if (instance instanceof ZegoGlUtilsInternalImpl) {
            ZegoGlUtilsInternalImpl real_instance = (ZegoGlUtilsInternalImpl)instance;
            ZegoGlUtilsJniAPI.destroyGlUtilsJni(real_instance.getNativeInstance());
        }
    }

    @Override
    public ZegoGlStatus createContext(ZegoGlUtils share_context, boolean use_gl3) {
        // Starts as INVALID_PARAM, so a share_context that is neither null nor this class returns
        // that status without any native call. A null share_context passes 0 as the share handle.
        int status = ZegoGlStatus.INVALID_PARAM.getValue();
        if (share_context == null) {
            status = ZegoGlUtilsJniAPI.createContextJni(nativeInstance, 0, use_gl3);
        } else if (share_context instanceof ZegoGlUtilsInternalImpl) {
            ZegoGlUtilsInternalImpl real_share_context = (ZegoGlUtilsInternalImpl)share_context;
            status = ZegoGlUtilsJniAPI.createContextJni(nativeInstance, real_share_context.getNativeInstance(), use_gl3);
        }
        // Whichever branch ran, the integer result is converted through getZegoGlStatus.
        return ZegoGlStatus.getZegoGlStatus(status);
    }

    @Override
    public void destroyContext() {
        ZegoGlUtilsJniAPI.destroyContextJni(nativeInstance);
    }

    @Override
    public ZegoGlStatus createWindowSurface(Object surface, int view_width, int view_height) {
        int status = ZegoGlUtilsJniAPI.createWindowSurfaceJni(nativeInstance, surface, view_width, view_height);
        return ZegoGlStatus.getZegoGlStatus(status);
    }

    @Override
    public void destroyWindowSurface() {
        ZegoGlUtilsJniAPI.destroyWindowSurfaceJni(nativeInstance);
    }

    @Override
    public void setCropMode(int mode) {
        ZegoGlUtilsJniAPI.setCropModeJni(nativeInstance, mode);
    }

    @Override
    public void setRotation(int rotation) {
        ZegoGlUtilsJniAPI.setRotationJni(nativeInstance, rotation);
    }

    @Override
    public void enableMirror(boolean enable) {
        ZegoGlUtilsJniAPI.enableMirrorJni(nativeInstance, enable);
    }

    @Override
    public int getOesTexture() {
        // The native texture id is returned as a plain int, with no status conversion.
        return ZegoGlUtilsJniAPI.getOesTextureJni(nativeInstance);
    }

    @Override
    public ZegoGlStatus makeCurrent() {
        int status = ZegoGlUtilsJniAPI.makeCurrentJni(nativeInstance);
        return ZegoGlStatus.getZegoGlStatus(status);
    }

    @Override
    public int drawOesToTexture(int oes_texture, float[] matrix, int width, int height) {
        // Returns the native integer result directly, unlike the draw methods that return
        // ZegoGlStatus.
        return ZegoGlUtilsJniAPI.drawOesToTextureJni(nativeInstance, oes_texture, matrix, width, height);
    }

    @Override
    public ZegoGlStatus drawOesToSurface(int oes_texture, float[] matrix, int width, int height, long timestamp) {
        int status = ZegoGlUtilsJniAPI.drawOesToSurfaceJni(nativeInstance, oes_texture, matrix, width, height, timestamp);
        return ZegoGlStatus.getZegoGlStatus(status);
    }

    @Override
    public ZegoGlStatus drawTextureToSurface(int src_texture, int width, int height, long timestamp) {
        int status = ZegoGlUtilsJniAPI.drawTextureToSurfaceJni(nativeInstance, src_texture, width, height, timestamp);
        return ZegoGlStatus.getZegoGlStatus(status);
    }

    @Override
    public ZegoGlStatus drawRgbToSurface(Buffer rgb_buffer, int width, int height, int stride) {
        int status = ZegoGlUtilsJniAPI.drawRgbToSurfaceJni(nativeInstance, rgb_buffer, width, height, stride);
        return ZegoGlStatus.getZegoGlStatus(status);
    }

    @Override
    public ZegoGlStatus drawYuvToSurface(Buffer[] yuv_planes, int width, int height, int[] strides, ZegoVideoFrameFormat format) {
        // The format is sent as its integer value(), so a null format throws NullPointerException
        // before the native call.
        int status = ZegoGlUtilsJniAPI.drawYuvToSurfaceJni(nativeInstance, yuv_planes, width, height, strides, format.value());
        return ZegoGlStatus.getZegoGlStatus(status);
    }
}
