// Stand-in for the Zego SDK class of this name (its native engine is not available here).
package im.zego.internal.screencapture;

import android.content.Context;
import android.media.projection.MediaProjection;

/**
 * Capture of the sound other apps play, through the projection, into the native audio source. That source is
 * the native engine's, which is not here, so nothing is recorded.
 */
public class ZegoAudioCapture {

    public ZegoAudioCapture(Context context, int channels, int sampleRate, MediaProjection mediaProjection,
                            int applicationVolume, int audioSourceIndex) {
    }

    public void setThis(long This) {
    }

    public void updateAudioConfig(boolean captureAudio, int sampleRate, int channels, int applicationVolume, int audioSourceIndex) {
    }

    public void stopCapture() {
    }
}
