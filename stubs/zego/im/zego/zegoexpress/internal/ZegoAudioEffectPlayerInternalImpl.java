// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.internal;

import android.os.Handler;
import android.os.Looper;

import im.zego.zegoexpress.ZegoAudioEffectPlayer;
import im.zego.zegoexpress.callback.IZegoAudioEffectPlayerEventHandler;
import im.zego.zegoexpress.callback.IZegoAudioEffectPlayerLoadResourceCallback;
import im.zego.zegoexpress.callback.IZegoAudioEffectPlayerSeekToCallback;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Which native index, handler and pending callbacks (by request seq) each audio effect player has; the JNI
 * callbacks scan it and post on mUIHandler.
 */
public class ZegoAudioEffectPlayerInternalImpl {
    public static Handler mUIHandler = new Handler(Looper.getMainLooper());
    public static ConcurrentHashMap<ZegoAudioEffectPlayer, IdxAndHandler> audioEffectPlayerToIdxAndEventhandler = new ConcurrentHashMap<>();

    public static class IdxAndHandler {
        public int kAudioEffectPlayerIdx;
        public IZegoAudioEffectPlayerEventHandler eventHandler;
        public ConcurrentHashMap<Integer, IZegoAudioEffectPlayerSeekToCallback> seekToTimeCallbackHashMap = new ConcurrentHashMap<>();
        public ConcurrentHashMap<Integer, IZegoAudioEffectPlayerLoadResourceCallback> loadResourceCallbackHashMap = new ConcurrentHashMap<>();

        public IdxAndHandler(int kAudioEffectPlayerIdx, IZegoAudioEffectPlayerEventHandler eventHandler) {
            this.kAudioEffectPlayerIdx = kAudioEffectPlayerIdx;
            this.eventHandler = eventHandler;
        }
    }
}
