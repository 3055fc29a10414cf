// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.entity;

/** Filled by the native call with the sequence number of the request it accepted. */
public class ZegoSeq {
    public int seq;
}
