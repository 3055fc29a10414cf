// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The external (OES) texture a SurfaceTexture is bound to, and its draw into the current target. No GL
 * context exists here: the texture is only a new, non-zero id and drawing does nothing.
 */
public class ZegoUnityTextureOES {
    private static final AtomicInteger nextTextureId = new AtomicInteger(1);

    private int textureId;

    public ZegoUnityTextureOES(Buffer pixels, int width, int height, int esVersion) {
        textureId = nextTextureId.getAndIncrement();
    }

    public int getTextureID() {
        return textureId;
    }

    /**
     * This stub only clears the id to 0 and frees no GL texture.
     */
    public void destory() {
        textureId = 0;
    }

    public void configCanvas(int frameWidth, int frameHeight, int viewWidth, int viewHeight, int viewMode) {
    }

    public void draw(float[] transformMatrix) {
    }

    public void drawES3(float[] transformMatrix) {
    }
}
