/*
 * Forwards item operations on a range scene to native code and routes their results back to caller
 * callbacks. Each instance holds only the integer handle of its scene. Every method first finds
 * the scene's HandleAndHandler by scanning the shared static registry in
 * ZegoRangeSceneInternalImpl for an entry with that handle. If no entry matches, the native call
 * is skipped and error 1019001 is used instead. On a zero result the callback is stored in that
 * entry's per-operation map, keyed by seq.seq from the ZegoSeq given to the native call. On any
 * other result the callback is posted to the main thread with that code at once.
 */
package im.zego.zegoexpress.internal;

import android.os.Handler;
import android.os.Looper;

import im.zego.zegoexpress.ZegoRangeScene;
import im.zego.zegoexpress.ZegoRangeSceneItem;
import im.zego.zegoexpress.callback.IZegoRangeSceneBindItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneCreateItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneDestroyItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneItemEventHandler;
import im.zego.zegoexpress.callback.IZegoRangeSceneUnbindItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneUpdateItemCommandCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneUpdateItemStatusCallback;
import im.zego.zegoexpress.entity.ZegoItemParam;
import im.zego.zegoexpress.entity.ZegoPosition;
import im.zego.zegoexpress.entity.ZegoSeq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Defines range items.
 */
public class ZegoRangeSceneItemInternalImpl extends ZegoRangeSceneItem{

    /**
     * Main-thread handler shared by all instances. Failure callbacks are posted through it, so
     * they run on the UI thread rather than on the caller's thread.
     */
    public static Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * Handle of the owning scene. It is this item object's only link to its registry entry, and
     * every lookup compares it by value.
     */
    private int rangeSceneHandle = 0;

    ZegoRangeSceneItemInternalImpl(int rangeSceneHandle){
        this.rangeSceneHandle = rangeSceneHandle;
    }

    /**
     * Stores the handler on the first registry entry whose handle matches and returns true. It
     * returns false, changing nothing, when no scene with this handle is registered. Passing null
     * clears any handler already set.
     */
    @Override
    public boolean setEventHandler(final IZegoRangeSceneItemEventHandler handler) {
        ConcurrentHashMap<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> rangeSceneHandleAndHandlerConcurrentHashMap = ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler;
        for (Map.Entry<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> item : rangeSceneHandleAndHandlerConcurrentHashMap.entrySet()) {
            if (item.getValue().rangeSceneHandle == this.rangeSceneHandle){
                item.getValue().rangeSceneItemEventHandler = handler;
                return true;
            }
        }
        return false;
    }

    @Override
    public void createItem(final ZegoItemParam param, final IZegoRangeSceneCreateItemCallback callback){

        // Fresh sequence holder passed to the native call; its seq field becomes the key under
        // which a successful call's callback is kept.
        final ZegoSeq seq = new ZegoSeq();
        ZegoRangeSceneInternalImpl.HandleAndHandler handleAndHandler = null;

        ConcurrentHashMap<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> rangeSceneHandleAndHandlerConcurrentHashMap = ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler;
        // There is no break, so if several entries shared this handle, the last one iterated would
        // be used, whereas setEventHandler takes the first.
        for (Map.Entry<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> item : rangeSceneHandleAndHandlerConcurrentHashMap.entrySet()) {
            if (item.getValue().rangeSceneHandle == this.rangeSceneHandle){
                handleAndHandler = item.getValue();
            }
        }

        // Default result when the scene is not in the registry. It reaches the callback unchanged,
        // because the native call never runs in that case.
        int errorCode = 1019001;
        if (handleAndHandler != null) {
            errorCode = ZegoRangeSceneItemJniAPI.createItem(this.rangeSceneHandle, seq, param);
        }

        final int finalErrorCode = errorCode;
        // With a null callback the result is dropped, but the native call above has still been
        // made.
        if(callback != null){
            if(finalErrorCode == 0){
                // A zero result can only come from the native call, so handleAndHandler is
                // non-null here.
                handleAndHandler.createItemCallbackHashMap.put(seq.seq, callback);
            } else {
                // The callback is posted instead of called directly, so even an immediate failure
                // reaches it asynchronously on the main thread, after this method has returned.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            if (callback != null) {
                                // Reports the item ID taken from param, so the caller can match
                                // the failure to the item it asked to create.
                                callback.onCreateItemCallback(finalErrorCode, param.itemID);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same lookup, native call and callback routing as createItem; a pending callback is
     * kept in destroyItemCallbackHashMap.
     */
    @Override
    public void destroyItem(final long itemID, final IZegoRangeSceneDestroyItemCallback callback){

        final ZegoSeq seq = new ZegoSeq();
        ZegoRangeSceneInternalImpl.HandleAndHandler handleAndHandler = null;
        ConcurrentHashMap<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> rangeSceneHandleAndHandlerConcurrentHashMap = ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler;
        for (Map.Entry<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> item : rangeSceneHandleAndHandlerConcurrentHashMap.entrySet()) {
            if (item.getValue().rangeSceneHandle == this.rangeSceneHandle){
                handleAndHandler = item.getValue();
            }
        }

        // Example: if no registry entry has this handle, destroyItem never reaches native code,
        // and the callback later receives (1019001, itemID) on the main thread.
        int errorCode = 1019001;
        if (handleAndHandler != null) {
            errorCode = ZegoRangeSceneItemJniAPI.destroyItem(this.rangeSceneHandle, seq, itemID);
        }

        final int finalErrorCode = errorCode;
        if(callback != null){
            if(finalErrorCode == 0){
                // The key is the seq value read after the native call, so the native call must run
                // before this put.
                handleAndHandler.destroyItemCallbackHashMap.put(seq.seq, callback);
            } else {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            if (callback != null) {
                                callback.onDestroyItemCallback(finalErrorCode, itemID);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same routing as createItem; a pending callback waits in bindItemCallbackHashMap
     * under seq.seq.
     */
    @Override
    public void bindItem(final long itemID, final IZegoRangeSceneBindItemCallback callback){

        final ZegoSeq seq = new ZegoSeq();
        ZegoRangeSceneInternalImpl.HandleAndHandler handleAndHandler = null;
        ConcurrentHashMap<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> rangeSceneHandleAndHandlerConcurrentHashMap = ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler;
        for (Map.Entry<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> item : rangeSceneHandleAndHandlerConcurrentHashMap.entrySet()) {
            if (item.getValue().rangeSceneHandle == this.rangeSceneHandle){
                handleAndHandler = item.getValue();
            }
        }

        // This is also the code reported when the scene is unregistered, because the native bind
        // is skipped.
        int errorCode = 1019001;
        if (handleAndHandler != null) {
            errorCode = ZegoRangeSceneItemJniAPI.bindItem(this.rangeSceneHandle, seq, itemID);
        }

        final int finalErrorCode = errorCode;
        if(callback != null){
            if(finalErrorCode == 0) {
                // Holds the callback only for a successful native call; on failure it is posted
                // below and never stored.
                handleAndHandler.bindItemCallbackHashMap.put(seq.seq, callback);
            } else {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            if (callback != null) {
                                callback.onBindItemCallback(finalErrorCode, itemID);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Mirrors bindItem for unbinding. A pending callback is kept in unbindItemCallbackHashMap, and
     * a failure is posted with the requested itemID.
     */
    @Override
    public void unbindItem(final long itemID, final IZegoRangeSceneUnbindItemCallback callback){

        final ZegoSeq seq = new ZegoSeq();
        ZegoRangeSceneInternalImpl.HandleAndHandler handleAndHandler = null;
        ConcurrentHashMap<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> rangeSceneHandleAndHandlerConcurrentHashMap = ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler;
        for (Map.Entry<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> item : rangeSceneHandleAndHandlerConcurrentHashMap.entrySet()) {
            if (item.getValue().rangeSceneHandle == this.rangeSceneHandle){
                handleAndHandler = item.getValue();
            }
        }

        int errorCode = 1019001;
        if (handleAndHandler != null) {
            errorCode = ZegoRangeSceneItemJniAPI.unbindItem(this.rangeSceneHandle, seq, itemID);
        }

        final int finalErrorCode = errorCode;
        if(callback != null){
            if(finalErrorCode == 0){
                // A non-null handleAndHandler is guaranteed here, because only the native call can
                // produce zero.
                handleAndHandler.unbindItemCallbackHashMap.put(seq.seq, callback);
            } else {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            if (callback != null) {
                                callback.onUnbindItemCallback(finalErrorCode, itemID);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the status bytes together with position and channel to native code, with routing as in
     * createItem. A pending callback waits in updateItemStatusCallbackHashMap.
     */
    @Override
    public void updateItemStatus(final long itemID, final ZegoPosition position, final int channel, final byte[] status, final IZegoRangeSceneUpdateItemStatusCallback callback){

        final ZegoSeq seq = new ZegoSeq();
        ZegoRangeSceneInternalImpl.HandleAndHandler handleAndHandler = null;
        ConcurrentHashMap<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> rangeSceneHandleAndHandlerConcurrentHashMap = ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler;
        for (Map.Entry<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> item : rangeSceneHandleAndHandlerConcurrentHashMap.entrySet()) {
            if (item.getValue().rangeSceneHandle == this.rangeSceneHandle){
                handleAndHandler = item.getValue();
            }
        }

        int errorCode = 1019001;
        if (handleAndHandler != null) {
            // The position, channel and status array are handed to the native call unchanged by
            // this method.
            errorCode = ZegoRangeSceneItemJniAPI.updateItemStatus(this.rangeSceneHandle, seq, itemID, position, channel, status);
        }

        final int finalErrorCode = errorCode;
        if(callback != null){
            if(finalErrorCode == 0){
                handleAndHandler.updateItemStatusCallbackHashMap.put(seq.seq, callback);
            } else {
                // An immediate failure, including the unregistered-scene case, reaches the
                // callback through the main-thread handler rather than synchronously.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            if (callback != null) {
                                callback.onUpdateItemStatusCallback(finalErrorCode, itemID);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Works like updateItemStatus but carries a command payload. A pending callback is kept in
     * updateItemCommandCallbackHashMap under the seq value set by the native call.
     */
    @Override
    public void updateItemCommand(final long itemID, final ZegoPosition position, final int channel, final byte[] command, final IZegoRangeSceneUpdateItemCommandCallback callback){

        final ZegoSeq seq = new ZegoSeq();
        ZegoRangeSceneInternalImpl.HandleAndHandler handleAndHandler = null;
        ConcurrentHashMap<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> rangeSceneHandleAndHandlerConcurrentHashMap = ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler;
        for (Map.Entry<ZegoRangeScene, ZegoRangeSceneInternalImpl.HandleAndHandler> item : rangeSceneHandleAndHandlerConcurrentHashMap.entrySet()) {
            if (item.getValue().rangeSceneHandle == this.rangeSceneHandle){
                handleAndHandler = item.getValue();
            }
        }

        int errorCode = 1019001;
        if (handleAndHandler != null) {
            // Runs only when the scene's registry entry was found; otherwise errorCode stays
            // 1019001.
            errorCode = ZegoRangeSceneItemJniAPI.updateItemCommand(this.rangeSceneHandle, seq, itemID, position, channel, command);
        }

        final int finalErrorCode = errorCode;
        if(callback != null){
            if(finalErrorCode == 0){
                handleAndHandler.updateItemCommandCallbackHashMap.put(seq.seq, callback);
            } else {
                // Failures are posted to the main thread, so the callback runs after
                // updateItemCommand has returned.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            if (callback != null) {
                                // Reports the failing code together with the itemID from the
                                // request, because no native result exists to supply one.
                                callback.onUpdateItemCommandCallback(finalErrorCode, itemID);
                            }
                        }
                    }
                });
            }
        }
    }

}
