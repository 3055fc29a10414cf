// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.callback;

public interface IZegoRangeSceneCreateItemCallback {
    void onCreateItemCallback(int errorCode, long itemID);
}
