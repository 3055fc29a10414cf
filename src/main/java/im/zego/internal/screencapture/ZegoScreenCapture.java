/*
 * Connects an Android MediaProjection to one screen-capture factory that is shared by every
 * instance and registered as the external video source on one or more publish channels. The static
 * setVideoCaptureFactory must run before startCapture, because startCapture returns false while no
 * factory exists. startCapture gives the factory this handler and the projection, and registers a
 * low-memory callback. stopCapture reverses both steps. updateVideoConfig pushes crop and
 * orientation changes to the factory, then starts or stops capture to match the requested flag.
 * destroyCapture unregisters every recorded channel and releases the factory.
 */
package im.zego.internal.screencapture;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.projection.MediaProjection;

import com.zego.zegoavkit2.ZegoExternalVideoCapture;
import com.zego.zegoavkit2.screencapture.ZegoScreenCaptureFactory;
import com.zego.zegoavkit2.screencapture.ZegoScreenCaptureHandler;

import java.util.ArrayList;
import java.util.List;

public class ZegoScreenCapture implements ZegoScreenCaptureHandler {

    private ComponentCallbacks componentCallbacks;
    private Rect cropRect;
    private boolean capturing;
    private Context context;
    private MediaProjection mediaProjection;
    /**
     * Native handle passed with low-memory reports; it is static, so a setThis call on any
     * instance replaces it for all of them.
     */
    private static long mThis;
    /**
     * Starts at -1, so the first updateVideoConfig pushes any other orientation to the factory.
     */
    private int captureOrientation = -1;
    private static ZegoScreenCaptureFactory factory;
    /**
     * Every channel passed to setVideoCaptureFactory, duplicates included, so destroyCapture can
     * clear the factory from each one.
     */
    private static List<Integer> factoryList = new ArrayList<>();
    /**
     * Only the most recently registered channel receives resolution changes.
     */
    private static int publishChannel = -1;
    public ZegoScreenCapture(Context context, MediaProjection mediaProjection) {
        this.context = context;
        this.mediaProjection = mediaProjection;
    }

    public boolean IsCapturing() {
        return capturing;
    }

    /**
     * Returns false and leaves capturing unset when no factory has been registered, so a later
     * updateVideoConfig with captureVideo true tries again.
     */
    public boolean startCapture() {
        if (factory == null) {
            return false;
        }

        if (!initCapture()) {
            return false;
        }

        factory.setScreenCaptureHandler(this);
        factory.setMediaProjection(mediaProjection);
        capturing = true;
        return true;
    }

    /**
     * componentCallbacks is nulled after unregistering, so a second call only clears the factory's
     * handler and projection again.
     */
    public void stopCapture() {
        capturing = false;
        if (factory != null) {
            factory.setScreenCaptureHandler(null);
            factory.setMediaProjection(null);
        }

        if (componentCallbacks != null) {
            context.unregisterComponentCallbacks(componentCallbacks);
            componentCallbacks = null;
        }
    }

    public void updateVideoConfig(boolean captureVideo, Rect cropRect, int captureOrientation) {

        if (factory != null) {
            // A stored null always pushes the new rect. Going from a stored rect to a null
            // argument also pushes, because equals(null) is false.
            if (this.cropRect == null || !this.cropRect.equals(cropRect)) {
                this.cropRect = cropRect;
                factory.setScreenCaptureCropRect(this.cropRect);
            }
            if (this.captureOrientation != captureOrientation) {
                this.captureOrientation = captureOrientation;
                factory.setScreenCaptureOrientation(this.captureOrientation);
            }
        }

        // Example: captureVideo true while not capturing calls startCapture; false while capturing
        // calls stopCapture; a matching state changes nothing.
        if (captureVideo && !capturing) {
            startCapture();
        } else if (!captureVideo && capturing) {
            stopCapture();
        }
    }

    public static void destroyCapture() {
        // Channels are detached before the factory is released, so no channel keeps pointing at a
        // released factory.
        for (int channel:factoryList) {
            ZegoExternalVideoCapture.setVideoCaptureFactory(null, channel);
        }
        if (factory != null) {
            factory.release();
            factory = null;
        }
        factoryList.clear();
        publishChannel = -1;
    }

    public static void setVideoCaptureFactory(Context context, int channel) {
        if (factory == null) {
            factory = new ZegoScreenCaptureFactory(context);
        }
        // The same factory object is registered on every channel passed here.
        ZegoExternalVideoCapture.setVideoCaptureFactory(factory, channel);
        publishChannel = channel;
        factoryList.add(channel);
    }

    @Override
    public void onScreenCaptureResolutionChanged(int width, int height) {
        setCaptureResolution(width, height, publishChannel);
    }

    private boolean initCapture() {
        // The low-memory callback reports state 9 through the manager's native hook, using this
        // class's mThis.
        componentCallbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                ZegoScreenCaptureManager.OnScreenCaptureExceptionOccurredNative(mThis, 9);
            }
        };
        // Registered on each start and unregistered in stopCapture, which keeps at most one
        // callback registered per instance.
        context.registerComponentCallbacks(componentCallbacks);
        return true;
    }

    public void setThis(long This) {
        mThis = This;
    }

    private static native void setCaptureResolution(int width, int height, int channel);
}
