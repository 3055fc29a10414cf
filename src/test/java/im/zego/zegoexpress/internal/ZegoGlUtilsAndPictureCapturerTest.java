/*
 * Tests the internal implementations behind ZegoGlUtils and ZegoPictureCapturer, which are made
 * and destroyed through static factories. One context can share another only when both are
 * ZegoGlUtilsInternalImpl. OtherGlUtils is a subclass with empty methods, so its only role is to
 * be a ZegoGlUtils of another kind. Picture capturers are told apart by the index each one is
 * given at creation.
 */
package im.zego.zegoexpress.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import im.zego.zegoexpress.ZegoGlUtils;
import im.zego.zegoexpress.ZegoGlUtils.ZegoGlStatus;
import im.zego.zegoexpress.ZegoPictureCapturer;
import im.zego.zegoexpress.constants.ZegoVideoFrameFormat;

import org.junit.Test;

import java.nio.Buffer;

/** The GL utils and picture capturer wrappers over their native handles. */
public class ZegoGlUtilsAndPictureCapturerTest {

    /** A ZegoGlUtils that is not the SDK's own: it has no native handle. */
    private static class OtherGlUtils extends ZegoGlUtils {
        /**
         * Each override returns null, 0 or nothing; only the type matters to the calls below.
         */
        public ZegoGlStatus createContext(ZegoGlUtils s, boolean gl3) { return null; }
        public void destroyContext() { }
        public ZegoGlStatus createWindowSurface(Object s, int w, int h) { return null; }
        public void destroyWindowSurface() { }
        public void setCropMode(int mode) { }
        public void setRotation(int rotation) { }
        public void enableMirror(boolean enable) { }
        public int getOesTexture() { return 0; }
        public ZegoGlStatus makeCurrent() { return null; }
        public int drawOesToTexture(int t, float[] m, int w, int h) { return 0; }
        public ZegoGlStatus drawOesToSurface(int t, float[] m, int w, int h, long ts) { return null; }
        public ZegoGlStatus drawTextureToSurface(int t, int w, int h, long ts) { return null; }
        public ZegoGlStatus drawRgbToSurface(Buffer b, int w, int h, int s) { return null; }
        public ZegoGlStatus drawYuvToSurface(Buffer[] p, int w, int h, int[] s, ZegoVideoFrameFormat f) { return null; }
    }

    @Test
    public void glUtilsShareContextsOnlyWithTheirOwnKind() {
        // createGlUtils returns the base type, so the casts assume the factory hands back
        // ZegoGlUtilsInternalImpl.
        ZegoGlUtilsInternalImpl first = (ZegoGlUtilsInternalImpl) ZegoGlUtilsInternalImpl.createGlUtils();
        ZegoGlUtilsInternalImpl second = (ZegoGlUtilsInternalImpl) ZegoGlUtilsInternalImpl.createGlUtils();
        // first makes a context that shares nothing (null); second then shares first's context,
        // which succeeds because both are the internal kind.
        assertEquals(ZegoGlStatus.SUCCESS, first.createContext(null, true));
        assertEquals(ZegoGlStatus.SUCCESS, second.createContext(first, true));
        // Sharing with OtherGlUtils yields INVALID_PARAM rather than an exception.
        assertEquals(ZegoGlStatus.INVALID_PARAM, second.createContext(new OtherGlUtils(), false));
        // drawYuvToSurface is given three null buffers and zero strides for a 4x4 I420 frame, and
        // must report SUCCESS.
        assertEquals(ZegoGlStatus.SUCCESS, first.drawYuvToSurface(new Buffer[3], 4, 4, new int[3], ZegoVideoFrameFormat.I420));

        // destroyGlUtils accepts a ZegoGlUtils of another kind without throwing; the two internal
        // ones are destroyed after it.
        ZegoGlUtilsInternalImpl.destroyGlUtils(new OtherGlUtils());
        ZegoGlUtilsInternalImpl.destroyGlUtils(first);
        ZegoGlUtilsInternalImpl.destroyGlUtils(second);
    }

    @Test
    public void pictureCapturersAreKeyedByTheirNativeIndex() {
        ZegoPictureCapturer first = ZegoPictureCapturerInternalImpl.createPictureCapturer();
        ZegoPictureCapturer second = ZegoPictureCapturerInternalImpl.createPictureCapturer();
        // Two capturers made one after the other must get different indexes.
        assertNotEquals(first.getIndex(), second.getIndex());

        // setPath runs before destroy and must not throw; nothing else is checked.
        first.setPath("/sdcard/picture.png");
        ZegoPictureCapturerInternalImpl.destroyPictureCapturer(first);
        ZegoPictureCapturerInternalImpl.destroyPictureCapturer(second);
    }
}
