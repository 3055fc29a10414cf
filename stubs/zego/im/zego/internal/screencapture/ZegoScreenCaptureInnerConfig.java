// Stand-in for the Zego SDK class of this name (its native engine is not available here).
package im.zego.internal.screencapture;

import android.graphics.Rect;

public class ZegoScreenCaptureInnerConfig {
    public boolean captureVideo;
    public boolean captureAudio;
    public int applicationVolume;
    public int sampleRate;
    public int channel;
    public Rect cropRect;
    public int captureOrientation;
}
