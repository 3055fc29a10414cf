/*
 * Exercises ZegoScreenCapture and ZegoScreenCaptureManager under Robolectric without the engine's
 * native library, so reaching a native method shows as UnsatisfiedLinkError. The first test shows
 * that capturing depends on a factory set through the static setVideoCaptureFactory and ends once
 * destroyCapture runs. The second shows that starting capture launches the assistant activity in a
 * new task. The manager is reset after each test through its static destroyScreenCapture.
 */
package im.zego.internal.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screen capture config, start and stop rules; paths that end in the engine's native methods are followed to them. */
@RunWith(RobolectricTestRunner.class)
public class ZegoScreenCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void destroy() {
        ZegoScreenCaptureManager.destroyScreenCapture();
    }

    @Test
    public void videoCaptureStartsOnlyWithAFactoryAndFollowsTheConfig() {
        // Without a factory, startCapture returns false and a config with capture switched on
        // still leaves IsCapturing false.
        ZegoScreenCapture capture = new ZegoScreenCapture(app, null);
        Rect crop = new Rect(0, 0, 720, 1280);
        assertFalse(capture.startCapture());
        capture.updateVideoConfig(true, crop, 0);
        assertFalse(capture.IsCapturing());

        // Once the factory is set, updateVideoConfig alone switches capturing on and off by its
        // flag; a rotation of 90 with the same crop still captures.
        ZegoScreenCapture.setVideoCaptureFactory(app, 0);
        capture.updateVideoConfig(true, crop, 0);
        assertTrue(capture.IsCapturing());
        capture.updateVideoConfig(false, crop, 0);
        assertFalse(capture.IsCapturing());
        capture.updateVideoConfig(true, crop, 90);
        assertTrue(capture.IsCapturing());

        capture.stopCapture();
        // destroyCapture is static; after it, this instance cannot start again.
        ZegoScreenCapture.destroyCapture();
        assertFalse(capture.startCapture());
    }

    @Test
    public void startAsksForTheProjectionAndAnEarlyUpdateReportsToTheEngine() {
        ZegoScreenCaptureInnerConfig config = new ZegoScreenCaptureInnerConfig();
        config.captureVideo = true;
        // With captureVideo on and no cropRect, startScreenCapture throws NullPointerException, so
        // a crop is required when video is captured.
        assertThrows(NullPointerException.class, () -> ZegoScreenCaptureManager.startScreenCapture(app, config));

        config.cropRect = new Rect(0, 0, 720, 1280);
        ZegoScreenCaptureManager.startScreenCapture(app, config);
        // The start comes from the application rather than an activity, which is why
        // FLAG_ACTIVITY_NEW_TASK must be set.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ZegoScreenCaptureManager.ZegoScreenCaptureAssistantActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // No projection yet: state 5 goes to the engine through its native method.
        assertThrows(UnsatisfiedLinkError.class, () -> ZegoScreenCaptureManager.updateScreenCaptureConfig(config));
    }
}
