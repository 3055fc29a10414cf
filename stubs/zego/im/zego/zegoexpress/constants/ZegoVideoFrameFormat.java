// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.constants;

/**
 * Only three formats here, unlike the SDK enum, which also has UNKNOWN and packed RGB formats such
 * as BGRA32.
 */
public enum ZegoVideoFrameFormat {
    I420(1),
    NV12(2),
    NV21(3);

    private final int value;

    ZegoVideoFrameFormat(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
