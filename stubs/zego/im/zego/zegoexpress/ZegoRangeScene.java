// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

/** A range scene instance; its native handle and handlers are kept in ZegoRangeSceneInternalImpl. */
public class ZegoRangeScene {
}
