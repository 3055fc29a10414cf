// Stand-in for the Zego SDK class of this name (its native engine is not available here).
package com.zego.zegoavkit2.screencapture;

public interface ZegoScreenCaptureHandler {
    void onScreenCaptureResolutionChanged(int width, int height);
}
