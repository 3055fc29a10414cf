/*
 * Walks ZegoUnitySurfaceTexture through one seq, 1, and a ZegoUnityAndroidRenderer on its own,
 * under Robolectric's graphics shadows. The first test follows creation, lookups, renders, two
 * size updates and release. The second shows that a renderer has no surface before init(), and
 * that its frame flag is set by onFrameAvailable and reset by the ES3 update.
 */
package im.zego.zegoexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One renderer per seq, whose 2D target texture is made on the first render and remade after a resize. */
@RunWith(RobolectricTestRunner.class)
public class ZegoUnitySurfaceTextureTest {

    @Test
    public void rendersEachSurfaceIntoItsOwnTexture() {
        ZegoUnitySurfaceTexture surfaces = new ZegoUnitySurfaceTexture();
        // Before init() no surface is made, and -1 is returned.
        assertEquals(-1, surfaces.createOneSurface(1));

        surfaces.init(0);
        assertEquals(0, surfaces.createOneSurface(1));
        SurfaceTexture surface = surfaces.getSurfaceTexture(1);
        assertNotNull(surface);
        // Every lookup for the seq returns the same SurfaceTexture, and its texture id is 0 until
        // something is rendered.
        assertSame(surface, surfaces.getSurfaceTexture(1));
        assertEquals(0, surfaces.getTextureID(1));

        surfaces.renderAllView();
        int texture = surfaces.getTextureID(1);
        assertNotEquals(0, texture);
        // After updateVideoSize(1, 0, 720, 1280, 720) the next render keeps the same texture.
        surfaces.updateVideoSize(1, 0, 720, 1280, 720);
        surfaces.renderAllView();
        assertEquals(texture, surfaces.getTextureID(1));

        // After updateVideoSize(1, 1280, 720, 1280, 720) the texture changes, but only at the
        // following render, not at the update itself.
        surfaces.updateVideoSize(1, 1280, 720, 1280, 720);
        assertEquals(texture, surfaces.getTextureID(1));
        surfaces.renderAllView();
        assertNotEquals(texture, surfaces.getTextureID(1));

        // After release the seq looks as if it had never been created: no surface and texture id
        // 0.
        surfaces.releaseSurfaceTextureFromSeq(1);
        assertNull(surfaces.getSurfaceTexture(1));
        assertEquals(0, surfaces.getTextureID(1));
    }

    @Test
    public void rendererNeedsInitAndFrameFlagIsClearedByUpdate() {
        ZegoUnityAndroidRenderer renderer = new ZegoUnityAndroidRenderer();
        assertNull(renderer.getSurfaceTexture());

        renderer.init(1);
        SurfaceTexture surface = renderer.getSurfaceTexture();
        // onFrameAvailable sets is_frame_available_ to 1; updateSurfaceTextureES3 resets it to 0
        // and leaves a nonzero texture id.
        renderer.onFrameAvailable(surface);
        assertEquals(1, renderer.is_frame_available_);
        renderer.updateSurfaceTextureES3();
        assertEquals(0, renderer.is_frame_available_);
        assertNotEquals(0, renderer.getTextureID());

        // uninit() returns 0 and drops the surface.
        assertEquals(0, renderer.uninit());
        assertNull(renderer.getSurfaceTexture());
    }
}
