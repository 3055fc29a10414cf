// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.callback;

public interface IZegoRangeSceneDestroyItemCallback {
    void onDestroyItemCallback(int errorCode, long itemID);
}
