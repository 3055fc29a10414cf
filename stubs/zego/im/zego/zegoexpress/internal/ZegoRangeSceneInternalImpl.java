// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.internal;

import im.zego.zegoexpress.ZegoRangeScene;
import im.zego.zegoexpress.callback.IZegoRangeSceneBindItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneCreateItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneDestroyItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneItemEventHandler;
import im.zego.zegoexpress.callback.IZegoRangeSceneUnbindItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneUpdateItemCommandCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneUpdateItemStatusCallback;

import java.util.concurrent.ConcurrentHashMap;

/** Which native handle, item handler and pending item callbacks (by request seq) each range scene has. */
public class ZegoRangeSceneInternalImpl {
    public static ConcurrentHashMap<ZegoRangeScene, HandleAndHandler> rangeSceneToHandleAndHandler = new ConcurrentHashMap<>();

    public static class HandleAndHandler {
        public int rangeSceneHandle;
        public IZegoRangeSceneItemEventHandler rangeSceneItemEventHandler;
        public ConcurrentHashMap<Integer, IZegoRangeSceneCreateItemCallback> createItemCallbackHashMap = new ConcurrentHashMap<>();
        public ConcurrentHashMap<Integer, IZegoRangeSceneDestroyItemCallback> destroyItemCallbackHashMap = new ConcurrentHashMap<>();
        public ConcurrentHashMap<Integer, IZegoRangeSceneBindItemCallback> bindItemCallbackHashMap = new ConcurrentHashMap<>();
        public ConcurrentHashMap<Integer, IZegoRangeSceneUnbindItemCallback> unbindItemCallbackHashMap = new ConcurrentHashMap<>();
        public ConcurrentHashMap<Integer, IZegoRangeSceneUpdateItemStatusCallback> updateItemStatusCallbackHashMap = new ConcurrentHashMap<>();
        public ConcurrentHashMap<Integer, IZegoRangeSceneUpdateItemCommandCallback> updateItemCommandCallbackHashMap = new ConcurrentHashMap<>();

        public HandleAndHandler(int rangeSceneHandle) {
            this.rangeSceneHandle = rangeSceneHandle;
        }
    }
}
