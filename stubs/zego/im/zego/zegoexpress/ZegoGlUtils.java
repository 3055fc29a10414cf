// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

import im.zego.zegoexpress.constants.ZegoVideoFrameFormat;

import java.nio.Buffer;

public abstract class ZegoGlUtils {

    public enum ZegoGlStatus {
        SUCCESS(0),
        INVALID_PARAM(1);

        private final int value;

        ZegoGlStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The status whose value this is, or null for a value that names none. */
        public static ZegoGlStatus getZegoGlStatus(int value) {
            for (ZegoGlStatus status : values()) {
                if (status.value == value) return status;
            }
            return null;
        }
    }

    public abstract ZegoGlStatus createContext(ZegoGlUtils share_context, boolean use_gl3);

    public abstract void destroyContext();

    public abstract ZegoGlStatus createWindowSurface(Object surface, int view_width, int view_height);

    public abstract void destroyWindowSurface();

    public abstract void setCropMode(int mode);

    public abstract void setRotation(int rotation);

    public abstract void enableMirror(boolean enable);

    public abstract int getOesTexture();

    public abstract ZegoGlStatus makeCurrent();

    public abstract int drawOesToTexture(int oes_texture, float[] matrix, int width, int height);

    public abstract ZegoGlStatus drawOesToSurface(int oes_texture, float[] matrix, int width, int height, long timestamp);

    public abstract ZegoGlStatus drawTextureToSurface(int src_texture, int width, int height, long timestamp);

    public abstract ZegoGlStatus drawRgbToSurface(Buffer rgb_buffer, int width, int height, int stride);

    public abstract ZegoGlStatus drawYuvToSurface(Buffer[] yuv_planes, int width, int height, int[] strides, ZegoVideoFrameFormat format);
}
