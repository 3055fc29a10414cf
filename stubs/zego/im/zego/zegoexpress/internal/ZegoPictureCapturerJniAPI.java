// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress.internal;

import java.util.concurrent.atomic.AtomicInteger;

/** JNI entry points of the picture capturer: each new capturer gets the next index (from 0). */
public class ZegoPictureCapturerJniAPI {
    private static final AtomicInteger nextIndex = new AtomicInteger();

    public static int createPictureCapturerJni() {
        return nextIndex.getAndIncrement();
    }

    public static void destroyPictureCapturerJni(int index) {
    }

    public static void setPathJni(int index, String path) {
    }
}
