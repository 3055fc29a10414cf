// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

/** An AI voice changer instance; its events reach the handler registered for it in ZegoAIVoiceChangerInternalImpl. */
public class ZegoAIVoiceChanger {
}
