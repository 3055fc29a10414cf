// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

public abstract class ZegoPictureCapturer {
    public abstract int getIndex();

    public abstract void setPath(String path);
}
