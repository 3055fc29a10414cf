// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.constants;

/** Declared in the order of the native state numbers (0 to 3): callers index values() with them. */
public enum ZegoAudioEffectPlayState {
    NO_PLAY,
    PLAYING,
    PAUSING,
    PLAY_ENDED
}
