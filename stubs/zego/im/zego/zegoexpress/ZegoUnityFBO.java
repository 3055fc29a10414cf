// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

/** A framebuffer drawing into a 2D texture. No GL context exists here, so binding it does nothing. */
public class ZegoUnityFBO {

    public ZegoUnityFBO(ZegoUnityTexture2D texture, int count) {
    }

    public void FBOBegin() {
    }

    public void FBOEnd() {
    }

    public void destroy() {
    }
}
