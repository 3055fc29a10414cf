// Stand-in for the Zego SDK class of this name (its native engine is not available here).
package com.zego.zegoavkit2;

import com.zego.zegoavkit2.screencapture.ZegoScreenCaptureFactory;

/** Hands the engine the factory that feeds a publish channel; the engine is not here, so it keeps none. */
public class ZegoExternalVideoCapture {

    public static void setVideoCaptureFactory(ZegoScreenCaptureFactory factory, int channel) {
    }
}
