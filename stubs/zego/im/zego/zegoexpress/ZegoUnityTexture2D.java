// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A 2D target texture of the given size. No GL context exists here, so the texture is only a name: each one
 * gets a new, non-zero id, as glGenTextures would give.
 */
public class ZegoUnityTexture2D {
    private static final AtomicInteger nextTextureId = new AtomicInteger(1);

    private int textureId;

    public ZegoUnityTexture2D(Buffer pixels, int width, int height, int format) {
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
}
