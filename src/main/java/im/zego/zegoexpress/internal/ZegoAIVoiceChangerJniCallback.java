/*
 * Relays voice-changer results from native code to the application's event handler on the Android
 * main thread. Each of the six static entry points receives a native instance index and scans the
 * shared aiVoiceChangerToIndexAndHandler map of ZegoAIVoiceChangerInternalImpl for the entry with
 * that index. It then posts a Runnable to mUIHandler that calls the matching handler method,
 * passing the entry's ZegoAIVoiceChanger key. The methods share this shape and differ only in
 * which handler method they call and how native arguments are converted. Nothing is delivered for
 * an index that has no entry, or whose entry has no handler.
 */
package im.zego.zegoexpress.internal;

import android.os.Handler;
import android.os.Looper;

import im.zego.zegoexpress.ZegoAIVoiceChanger;
import im.zego.zegoexpress.callback.IZegoAIVoiceChangerEventHandler;
import im.zego.zegoexpress.constants.ZegoAIVoiceChangerEvent;
import im.zego.zegoexpress.entity.ZegoAIVoiceChangerSpeakerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZegoAIVoiceChangerJniCallback {
    /**
     * Handler bound to the main looper, so every posted Runnable runs on the main thread whichever
     * thread the native layer calls from; it is created once when the class loads and is shared by
     * all methods here.
     */
    public static Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * The index identifies one native voice-changer instance; the lookup is a linear pass over
     * every registered instance on each callback.
     */
    public static void onInit(int index, int errorCode) {
        ConcurrentHashMap<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> map = ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler;
        for (Map.Entry<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> item : map.entrySet()) {
            if (item.getValue().index == index) {
                IZegoAIVoiceChangerEventHandler eventHandler = item.getValue().eventHandler;
                // A matching entry without a handler ends the whole call rather than continuing
                // the scan, so nothing is posted.
                if (eventHandler == null) return;
                // Posting instead of calling directly moves delivery off the native calling
                // thread; the captured handler and entry supply the key and arguments when the
                // Runnable later runs.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onInit(item.getKey(), errorCode);
                    }
                });
                // Stops after the first match, so if two entries carried the same index only the
                // first one iterated would be notified.
                break;
            }
        }
    }

    /**
     * Same lookup as onInit; percent, fileIndex and fileCount are forwarded unchanged, with no
     * range checks here.
     */
    public static void onUpdateProgress(int index, double percent, int fileIndex, int fileCount) {
        ConcurrentHashMap<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> map = ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler;
        for (Map.Entry<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> item : map.entrySet()) {
            if (item.getValue().index == index) {
                IZegoAIVoiceChangerEventHandler eventHandler = item.getValue().eventHandler;
                if (eventHandler == null) return;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onUpdateProgress(item.getKey(), percent, fileIndex, fileCount);
                    }
                });
                break;
            }
        }
    }

    public static void onUpdate(int index, int errorCode) {
        ConcurrentHashMap<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> map = ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler;
        for (Map.Entry<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> item : map.entrySet()) {
            if (item.getValue().index == index) {
                IZegoAIVoiceChangerEventHandler eventHandler = item.getValue().eventHandler;
                if (eventHandler == null) return;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onUpdate(item.getKey(), errorCode);
                    }
                });
                break;
            }
        }
    }

    public static void onGetSpeakerList(int index, int errorCode, ZegoAIVoiceChangerSpeakerInfo[] speakers) {
        ConcurrentHashMap<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> map = ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler;
        for (Map.Entry<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> item : map.entrySet()) {
            if (item.getValue().index == index) {
                IZegoAIVoiceChangerEventHandler eventHandler = item.getValue().eventHandler;
                if (eventHandler == null) return;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler always gets a non-null ArrayList: a null array becomes an
                        // empty list, and an array of three speakers becomes a new three-element
                        // list that the handler can modify without changing the array.
                        eventHandler.onGetSpeakerList(item.getKey(), errorCode, speakers != null ?
                                new ArrayList<>(Arrays.asList(speakers)) : new ArrayList<>());
                    }
                });
                break;
            }
        }
    }

    public static void onEvent(int index, int event) {
        ConcurrentHashMap<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> map = ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler;
        for (Map.Entry<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> item : map.entrySet()) {
            if (item.getValue().index == index) {
                IZegoAIVoiceChangerEventHandler eventHandler = item.getValue().eventHandler;
                if (eventHandler == null) return;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The raw int is translated to the enum inside the Runnable, so the
                        // conversion happens on the main thread just before delivery.
                        eventHandler.onEvent(item.getKey(), ZegoAIVoiceChangerEvent.getZegoAIVoiceChangerEvent(event));
                    }
                });
                break;
            }
        }
    }

    /**
     * Same lookup, early return and first-match delivery as onInit, forwarding errorCode
     * unchanged.
     */
    public static void onSetSpeaker(int index, int errorCode) {
        ConcurrentHashMap<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> map = ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler;
        for (Map.Entry<ZegoAIVoiceChanger, ZegoAIVoiceChangerInternalImpl.IndexAndHandler> item : map.entrySet()) {
            if (item.getValue().index == index) {
                IZegoAIVoiceChangerEventHandler eventHandler = item.getValue().eventHandler;
                if (eventHandler == null) return;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onSetSpeaker(item.getKey(), errorCode);
                    }
                });
                break;
            }
        }
    }
}
