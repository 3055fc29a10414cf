// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

/** An audio effect player instance; its events reach the handler registered for it in ZegoAudioEffectPlayerInternalImpl. */
public class ZegoAudioEffectPlayer {
}
