// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.internal;

import im.zego.zegoexpress.ZegoAIVoiceChanger;
import im.zego.zegoexpress.callback.IZegoAIVoiceChangerEventHandler;

import java.util.concurrent.ConcurrentHashMap;

/** Which native index and handler each voice changer instance has; the JNI callbacks scan it. */
public class ZegoAIVoiceChangerInternalImpl {
    public static ConcurrentHashMap<ZegoAIVoiceChanger, IndexAndHandler> aiVoiceChangerToIndexAndHandler = new ConcurrentHashMap<>();

    public static class IndexAndHandler {
        public int index;
        public IZegoAIVoiceChangerEventHandler eventHandler;

        public IndexAndHandler(int index, IZegoAIVoiceChangerEventHandler eventHandler) {
            this.index = index;
            this.eventHandler = eventHandler;
        }
    }
}
