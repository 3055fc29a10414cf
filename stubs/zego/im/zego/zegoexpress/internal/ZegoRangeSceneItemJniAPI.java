// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.internal;

import im.zego.zegoexpress.entity.ZegoItemParam;
import im.zego.zegoexpress.entity.ZegoPosition;
import im.zego.zegoexpress.entity.ZegoSeq;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * JNI entry points of range scene items: each accepted request gets the next sequence number in seq and
 * error code 0. Its result would come later from the native scene, which is not here.
 */
public class ZegoRangeSceneItemJniAPI {
    private static final AtomicInteger nextSeq = new AtomicInteger(1);

    private static int accept(ZegoSeq seq) {
        seq.seq = nextSeq.getAndIncrement();
        return 0;
    }

    public static int createItem(int handle, ZegoSeq seq, ZegoItemParam param) {
        return accept(seq);
    }

    public static int destroyItem(int handle, ZegoSeq seq, long itemID) {
        return accept(seq);
    }

    public static int bindItem(int handle, ZegoSeq seq, long itemID) {
        return accept(seq);
    }

    public static int unbindItem(int handle, ZegoSeq seq, long itemID) {
        return accept(seq);
    }

    public static int updateItemStatus(int handle, ZegoSeq seq, long itemID, ZegoPosition position, int channel, byte[] status) {
        return accept(seq);
    }

    public static int updateItemCommand(int handle, ZegoSeq seq, long itemID, ZegoPosition position, int channel, byte[] command) {
        return accept(seq);
    }
}
