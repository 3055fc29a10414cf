// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.constants;

public enum ZegoAIVoiceChangerEvent {
    SUCCEED(0),
    BACKGROUND_PERFORMANCE_INSUFFICIENT(1),
    FOREGROUND_PERFORMANCE_INSUFFICIENT(2),
    OTHERS(3),
    SET_SPEAKER_FAILED(10);

    private final int value;

    ZegoAIVoiceChangerEvent(int value) {
        this.value = value;
    }

    /** The event whose value this is, or null for a value that names none. */
    public static ZegoAIVoiceChangerEvent getZegoAIVoiceChangerEvent(int value) {
        for (ZegoAIVoiceChangerEvent event : values()) {
            if (event.value == value) return event;
        }
        return null;
    }
}
