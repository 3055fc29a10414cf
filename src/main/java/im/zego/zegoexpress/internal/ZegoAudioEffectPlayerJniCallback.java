/*
 * Delivers audio effect player notifications from native code to application callbacks on the main
 * thread through ZegoAudioEffectPlayerInternalImpl.mUIHandler. Each method finds entries in
 * audioEffectPlayerToIdxAndEventhandler whose kAudioEffectPlayerIdx equals the native index.
 * Play-state updates go to the entry's persistent event handler. Seek and load results are
 * one-shot callbacks, looked up by sequence number in per-entry maps and removed after they run.
 * The seek and load paths scan while holding the ZegoAudioEffectPlayerInternalImpl class lock.
 */
package im.zego.zegoexpress.internal;

import im.zego.zegoexpress.ZegoAudioEffectPlayer;
import im.zego.zegoexpress.callback.IZegoAudioEffectPlayerEventHandler;
import im.zego.zegoexpress.callback.IZegoAudioEffectPlayerLoadResourceCallback;
import im.zego.zegoexpress.callback.IZegoAudioEffectPlayerSeekToCallback;
import im.zego.zegoexpress.constants.ZegoAudioEffectPlayState;

import java.util.Map;

class ZegoAudioEffectPlayerJniCallback {

    // Play state update
    public static void onAudioEffectPlayerPlayStateUpdate(final int audio_effect_id, int state, final int error_code, int instance_index) {
        // The native state is used directly as an ordinal of ZegoAudioEffectPlayState, so it must
        // lie within the enum's range; an out-of-range value throws before any handler is looked
        // up.
        final ZegoAudioEffectPlayState zegoAudioEffectPlayerState= ZegoAudioEffectPlayState.values()[state];
        for (Map.Entry<ZegoAudioEffectPlayer, ZegoAudioEffectPlayerInternalImpl.IdxAndHandler> item : ZegoAudioEffectPlayerInternalImpl.audioEffectPlayerToIdxAndEventhandler.entrySet()) {
            // The loop has no exit on a match, so every entry whose index equals instance_index
            // gets its own posted update.
            if (item.getValue().kAudioEffectPlayerIdx == instance_index ) {

                final IZegoAudioEffectPlayerEventHandler iZegoAudioEffectPlayerEventHandler =item.getValue().eventHandler;
                // A matching entry with no event handler returns from the method, skipping any
                // entries not yet scanned.
                if (iZegoAudioEffectPlayerEventHandler == null) return;
                ZegoAudioEffectPlayerInternalImpl.mUIHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if(iZegoAudioEffectPlayerEventHandler != null) {
                            if (item != null) {
                                iZegoAudioEffectPlayerEventHandler.onAudioEffectPlayStateUpdate(item.getKey(),audio_effect_id, zegoAudioEffectPlayerState, error_code);
                            }
                            }
                    }

                });

            }
        }
    }

    // SeekTo callback
    public static void onSeekToTimeCallback(final int seq, int idx, final int errorcode) {
        // The class lock covers only the scan and the post; the Runnable runs later on the main
        // thread without it, so the removal inside the Runnable happens outside this lock.
        synchronized (ZegoAudioEffectPlayerInternalImpl.class) {
            for (Map.Entry<ZegoAudioEffectPlayer, ZegoAudioEffectPlayerInternalImpl.IdxAndHandler> item : ZegoAudioEffectPlayerInternalImpl.audioEffectPlayerToIdxAndEventhandler.entrySet()) {

                if (item.getValue().kAudioEffectPlayerIdx == idx) {
                    // seq identifies one pending seek request; if no callback is stored under it,
                    // the method returns without notifying and ends the scan.
                    final IZegoAudioEffectPlayerSeekToCallback seekToTimeCallback = item.getValue().seekToTimeCallbackHashMap.get(seq);
                    if (seekToTimeCallback == null) return;
                    ZegoAudioEffectPlayerInternalImpl.mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (seekToTimeCallback != null) {
                                seekToTimeCallback.onSeekToCallback(errorcode);
                            }
                            // Removing after invoking makes each seek callback one-shot; a later
                            // native report with the same seq then finds nothing and returns.
                            if (item != null && item.getValue() != null && item.getValue().seekToTimeCallbackHashMap != null) {
                                item.getValue().seekToTimeCallbackHashMap.remove(seq);
                            }
                        }
                    });
                }
            }
        }

    }

    // Load resource callback
    public static void onLoadResourceCallback(final int seq, int idx, final int errorcode) {
        // Same lock, scan and post pattern as the seek path, using the entry's load-resource map
        // keyed by sequence number.
        synchronized (ZegoAudioEffectPlayerInternalImpl.class) {

            for (Map.Entry<ZegoAudioEffectPlayer, ZegoAudioEffectPlayerInternalImpl.IdxAndHandler> item : ZegoAudioEffectPlayerInternalImpl.audioEffectPlayerToIdxAndEventhandler.entrySet()) {

                if (item.getValue().kAudioEffectPlayerIdx == idx) {

                    final IZegoAudioEffectPlayerLoadResourceCallback iZegoAudioEffectPlayerLoadResourceCallback = item.getValue().loadResourceCallbackHashMap.get(seq);
                    if (iZegoAudioEffectPlayerLoadResourceCallback == null) return;

                    ZegoAudioEffectPlayerInternalImpl.mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (iZegoAudioEffectPlayerLoadResourceCallback != null) {
                                iZegoAudioEffectPlayerLoadResourceCallback.onLoadResourceCallback(errorcode);

                            }
                            // Clears the entry after delivery so each load callback fires once per
                            // seq; the map keeps it until the Runnable has run on the main thread.
                            if(item != null && item.getValue() != null && item.getValue().loadResourceCallbackHashMap != null) {
                                item.getValue().loadResourceCallbackHashMap.remove(seq);

                            }
                        }
                    });

                }
            }
        }
    }
}
