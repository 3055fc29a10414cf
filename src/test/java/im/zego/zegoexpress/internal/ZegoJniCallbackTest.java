/*
 * Calls the static JNI callback entry points directly, as native code would, after filling the
 * internal maps that tie each instance to its index and handler. The expected behaviour is that
 * callbacks find the entry by index, drop unknown indexes and post the handler call to the main
 * looper. Nothing is therefore recorded until that looper is idled. The maps are static, so @After
 * clears them to keep the tests apart.
 */
package im.zego.zegoexpress.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zegoexpress.ZegoAIVoiceChanger;
import im.zego.zegoexpress.ZegoAudioEffectPlayer;
import im.zego.zegoexpress.callback.IZegoAIVoiceChangerEventHandler;
import im.zego.zegoexpress.callback.IZegoAudioEffectPlayerEventHandler;
import im.zego.zegoexpress.constants.ZegoAIVoiceChangerEvent;
import im.zego.zegoexpress.constants.ZegoAudioEffectPlayState;
import im.zego.zegoexpress.entity.ZegoAIVoiceChangerSpeakerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Native events reach, on the main thread, the handler registered for the instance with that index. */
@RunWith(RobolectricTestRunner.class)
public class ZegoJniCallbackTest {
    /**
     * Holds the handler calls in the order they ran, which the assertions compare exactly.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void clear() {
        ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler.clear();
        ZegoAudioEffectPlayerInternalImpl.audioEffectPlayerToIdxAndEventhandler.clear();
    }

    /**
     * Each call is tagged with name, so the assertion can tell which registered handler received
     * it.
     */
    private IZegoAIVoiceChangerEventHandler changerHandler(String name) {
        return new IZegoAIVoiceChangerEventHandler() {
            @Override
            public void onEvent(ZegoAIVoiceChanger changer, ZegoAIVoiceChangerEvent event) {
                calls.add(name + " event " + event);
            }

            @Override
            public void onGetSpeakerList(ZegoAIVoiceChanger changer, int errorCode, ArrayList<ZegoAIVoiceChangerSpeakerInfo> speakers) {
                // The test passes null as the speaker list and expects "speakers 0", so the
                // callback must hand the handler an empty list rather than null.
                calls.add(name + " speakers " + speakers.size());
            }
        };
    }

    @Test
    public void voiceChangerEventsGoToTheHandlerOfTheirIndexOnTheMainLooper() {
        // Two changers are registered, with indexes 1 and 2; only index 2 is sent events below.
        ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler.put(new ZegoAIVoiceChanger(),
                new ZegoAIVoiceChangerInternalImpl.IndexAndHandler(1, changerHandler("one")));
        ZegoAIVoiceChangerInternalImpl.aiVoiceChangerToIndexAndHandler.put(new ZegoAIVoiceChanger(),
                new ZegoAIVoiceChangerInternalImpl.IndexAndHandler(2, changerHandler("two")));

        // Event code 10 arrives as SET_SPEAKER_FAILED, as the assertion shows. Index 7 has no
        // entry, so that event reaches no handler.
        ZegoAIVoiceChangerJniCallback.onEvent(2, 10);
        ZegoAIVoiceChangerJniCallback.onGetSpeakerList(2, 0, null);
        ZegoAIVoiceChangerJniCallback.onEvent(7, 0);
        // Nothing has run yet, because the handler calls wait on the main looper.
        assertTrue(calls.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("two event SET_SPEAKER_FAILED", "two speakers 0"), calls);
    }

    @Test
    public void audioEffectStateAndSeekResultReachTheirPlayer() {
        ZegoAudioEffectPlayer player = new ZegoAudioEffectPlayer();
        // The entry has index 3, and its handler records whether the player passed back is the
        // registered instance.
        ZegoAudioEffectPlayerInternalImpl.IdxAndHandler entry = new ZegoAudioEffectPlayerInternalImpl.IdxAndHandler(3,
                new IZegoAudioEffectPlayerEventHandler() {
                    @Override
                    public void onAudioEffectPlayStateUpdate(ZegoAudioEffectPlayer p, int id, ZegoAudioEffectPlayState state, int errorCode) {
                        calls.add((p == player) + " " + id + " " + state + " " + errorCode);
                    }
                });
        // A seek callback is registered under key 5.
        entry.seekToTimeCallbackHashMap.put(5, errorCode -> calls.add("seek " + errorCode));
        ZegoAudioEffectPlayerInternalImpl.audioEffectPlayerToIdxAndEventhandler.put(player, entry);

        // The player is addressed by index 3; its handler must see id 9, state PLAYING and error
        // 0.
        ZegoAudioEffectPlayerJniCallback.onAudioEffectPlayerPlayStateUpdate(9, 1, 0, 3);
        ZegoAudioEffectPlayerJniCallback.onSeekToTimeCallback(5, 3, 0);
        // The call with 5 reaches the callback stored under key 5; the one with 6 finds no
        // callback and adds nothing.
        ZegoAudioEffectPlayerJniCallback.onSeekToTimeCallback(6, 3, 0);
        // The seek callback stays registered until it has run on the main thread.
        assertTrue(entry.seekToTimeCallbackHashMap.containsKey(5));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true 9 PLAYING 0", "seek 0"), calls);
        // Once run, the callback is removed, so a later result for key 5 would find nothing.
        assertFalse(entry.seekToTimeCallbackHashMap.containsKey(5));
    }
}
