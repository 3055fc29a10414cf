// Stand-in for the Zego SDK class of this name (its native engine is not available here).
package com.zego.zegoavkit2.screencapture;

import android.content.Context;
import android.graphics.Rect;
import android.media.projection.MediaProjection;

/**
 * Video capture factory fed by a media projection, from which the native engine pulls frames. That engine is
 * not here, so no frame is captured and no resolution change is reported.
 */
public class ZegoScreenCaptureFactory {

    public ZegoScreenCaptureFactory(Context context) {
    }

    public void setScreenCaptureHandler(ZegoScreenCaptureHandler handler) {
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
    }

    public void setScreenCaptureCropRect(Rect cropRect) {
    }

    public void setScreenCaptureOrientation(int orientation) {
    }

    public void release() {
    }
}
