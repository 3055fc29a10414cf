/*
 * Drives one screen-capture session through a single static instance that every static entry point
 * and callback shares. startScreenCapture stores the config and launches an assistant activity
 * that asks the user for projection consent. On success, that activity binds a foreground service.
 * When the service connects, a MediaProjection is obtained and the video and audio capture objects
 * are built from it. Each outcome is reported to native code as a numeric state through
 * OnScreenCaptureExceptionOccurredNative, together with the static mThis. stopCapture tears down
 * in a fixed order: unbind the service, stop video, stop audio, then stop the projection. Audio is
 * fed through a lazily created native audio source, attached to a publish channel with a usage
 * code.
 */
package im.zego.internal.screencapture;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;

public class ZegoScreenCaptureManager {
    private static final String TAG = "ScreenCapture";
    /**
     * Native handle sent with every state report; set through setThis.
     */
    private static long mThis;
    private boolean captureVideo;
    private boolean captureAudio;

    private int sampleRate;

    private int channels;

    private Context context;
    private ServiceConnection connection;
    private Intent mediaProjectionIntent;
    private int mediaProjectionResultCode;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ZegoAudioCapture audioCapture;
    private int applicationVolume;

    /**
     * Kept as the latest requested crop; it is applied only when a capture object is created or
     * updated.
     */
    private volatile Rect cropRect;

    private ZegoScreenCapture screenCapture;
    private int captureOrientation;

    /**
     * Set to 1 by setAudioCaptureFactory, and to 2 or 0 by enableScreenCaptureAudioMixing; passed
     * unchanged to attachAudioSource.
     */
    private int audioSourceUsage = 0;
    /**
     * -1 means no native audio source has been created; the code only ever creates index 0.
     */
    private int audioSourceIndex = -1;

    private static final ZegoScreenCaptureManager instance = new ZegoScreenCaptureManager();

    /**
     * A projection that is already held makes this report state 6 and ignore the new config. The
     * application context is stored so the singleton does not keep the caller's component.
     */
    public static void startScreenCapture(Context context, ZegoScreenCaptureInnerConfig config) {
        if (instance.mediaProjection != null) {
            OnScreenCaptureExceptionOccurredNative(mThis, 6);
            return;
        }

        instance.context = context.getApplicationContext();
        instance.captureVideo = config.captureVideo;
        instance.captureAudio = config.captureAudio;
        instance.applicationVolume = config.applicationVolume;
        instance.sampleRate = config.sampleRate;
        instance.channels = config.channel;
        instance.cropRect = config.cropRect;
        instance.captureOrientation = config.captureOrientation;
        Log.i(TAG, String.format("captureVideo:%b, captureAudio:%b, applicationVolume:%d, sampleRate:%d, channel:%d, left:%d, top:%d, right:%d, bottom:%d, captureOrientation:%d",
                config.captureVideo, config.captureAudio, config.applicationVolume, config.sampleRate, config.channel,
                config.cropRect.left, config.cropRect.top, config.cropRect.right, config.cropRect.bottom, config.captureOrientation));
        // Returns as soon as the consent activity is launched; the projection arrives later
        // through the activity result and the service connection.
        instance.startCapture();
    }

    /**
     * Only stores the config and applies it to capture objects that already exist; it never
     * requests consent by itself, except in the restart branch of updateMediaConfig.
     */
    public static void updateScreenCaptureConfig(ZegoScreenCaptureInnerConfig config) {
        instance.captureVideo = config.captureVideo;
        instance.captureAudio = config.captureAudio;
        instance.applicationVolume = config.applicationVolume;
        instance.sampleRate = config.sampleRate;
        instance.channels = config.channel;
        instance.cropRect = config.cropRect;
        instance.captureOrientation = config.captureOrientation;

        instance.updateMediaConfig();
    }

    public static void stopScreenCapture() {
        // After this the capture objects are null, so a later updateScreenCaptureConfig reports
        // state 5 until capture starts again.
        instance.stopCapture();
        instance.captureVideo = false;
        instance.captureAudio = false;
    }

    public static void destroyScreenCapture() {
        instance.stopCapture();
        // Capture is stopped before the shared video factory is released, and the native audio
        // source is uninitialised last; index and usage are reset so a new session creates the
        // source again.
        ZegoScreenCapture.destroyCapture();
        if (instance.audioSourceIndex != -1) {
            uninitAudioSource(instance.audioSourceIndex);
        }
        instance.audioSourceIndex = -1;
        instance.audioSourceUsage = 0;
    }

    private void startCapture() {

        // A null context means startScreenCapture has not stored one and no factory call has set
        // it; this reports state 9 and does nothing.
        if (context == null) {
            Log.e(TAG, "context is null");
            OnScreenCaptureExceptionOccurredNative(mThis, 9);
            return;
        }

        if (projectionManager == null) {
            projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        if (projectionManager == null) {
            Log.e(TAG, "projectionManager is null");
            OnScreenCaptureExceptionOccurredNative(mThis, 9);
            return;
        }

        Intent intent = new Intent(context, ZegoScreenCaptureManager.ZegoScreenCaptureAssistantActivity.class);
        // The stored context is usually the application context, and Android requires this flag to
        // start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void bindForegroundService(int resultCode, Intent intent) {
        // The consent result is saved first because getMediaProjection reads it only after the
        // service connects.
        saveMediaProjectionIntent(resultCode, intent);
        connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ZegoScreenCaptureService.ZegoScreenCaptureLocalBinder binder = (ZegoScreenCaptureService.ZegoScreenCaptureLocalBinder) service;
                ZegoScreenCaptureService captureService = binder.getService();
                // A security exception in the service is reported as state 4, and no projection is
                // requested.
                if (captureService.occurSecurityException()) {
                    OnScreenCaptureExceptionOccurredNative(mThis, 4);
                    return;
                }

                instance.getMediaProjection();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the service stops and drops the projection, then reports state 7; the
                // capture objects stay until stopCapture runs.
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
                OnScreenCaptureExceptionOccurredNative(mThis, 7);
            }
        };
        Intent foregroundIntent = new Intent(context, ZegoScreenCaptureService.class);
        context.bindService(foregroundIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private void saveMediaProjectionIntent(int resultCode, Intent intent) {
        mediaProjectionIntent = intent;
        mediaProjectionResultCode = resultCode;
    }

    private void getMediaProjection() {
        // Uses the saved result code and data from the consent activity; a null projection is
        // reported as state 4.
        MediaProjection mp = projectionManager.getMediaProjection(mediaProjectionResultCode, mediaProjectionIntent);
        if (mp == null) {
            OnScreenCaptureExceptionOccurredNative(mThis, 4);
            return;
        }

        mp.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // stopCapture nulls connection before stopping the projection, so only a stop that
                // comes from outside reports state 10 and triggers teardown.
                if (connection != null) {
                    OnScreenCaptureExceptionOccurredNative(mThis, 10);
                    instance.stopCapture();
                }
            }
        }, null);
        setMediaProjection(mp);
    }

    /**
     * Synchronized because it runs from the static entry points, the projection stop callback and
     * the update restart path.
     */
    private synchronized void stopCapture() {

        if (connection != null) {
            try {
                // unbindService throws when the connection is no longer bound; the exception is
                // ignored so the rest of the teardown still runs.
                context.unbindService(connection);
            }catch (Exception ignored){}

            connection = null;
        }

        if (screenCapture != null) {
            screenCapture.stopCapture();
            screenCapture = null;
        }
        if (audioCapture != null) {
            audioCapture.stopCapture();
            audioCapture = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * The capture objects are created only once per session and share this projection. The update
     * calls then apply the current flags, so a false captureVideo creates the video object without
     * starting it.
     */
    private void setMediaProjection(MediaProjection mediaProjection) {

        this.mediaProjection = mediaProjection;

        if (screenCapture == null) {
            screenCapture = new ZegoScreenCapture(context, mediaProjection);
            screenCapture.setThis(mThis);
        }

        if (audioCapture == null) {
            audioCapture = new ZegoAudioCapture(context, channels, sampleRate, mediaProjection, applicationVolume, audioSourceIndex);
            audioCapture.setThis(mThis);
        }

        audioCapture.updateAudioConfig(captureAudio, sampleRate, channels, applicationVolume, audioSourceIndex);
        screenCapture.updateVideoConfig(captureVideo, cropRect, captureOrientation);
    }

    private void updateMediaConfig() {
        // Neither capture object exists before a projection has been obtained; this case is
        // reported as state 5.
        if (audioCapture == null && screenCapture == null) {
            OnScreenCaptureExceptionOccurredNative(mThis, 5);
            return;
        }
        if (screenCapture != null) {
            // On Android 14 and later, turning video on while it is not capturing stops the whole
            // session and runs the consent flow again, instead of reusing the current projection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !screenCapture.IsCapturing() && captureVideo) {
                stopCapture();
                startCapture();
                return;
            }
            screenCapture.updateVideoConfig(captureVideo, cropRect, captureOrientation);
        }
        if (audioCapture != null) {
            audioCapture.updateAudioConfig(captureAudio, sampleRate, channels, applicationVolume, audioSourceIndex);
        }
    }

    public static void setVideoCaptureFactory(Context context, int channel) {
        if(context == null) return;
        // Stores the caller's context as given, unlike startScreenCapture, which stores the
        // application context.
        instance.context = context;
        ZegoScreenCapture.setVideoCaptureFactory(context, channel);
        if (instance.screenCapture != null) {
            // Reapplies the config because startCapture on the video object fails while no factory
            // exists; once the factory is registered here, a pending video start can succeed.
            instance.screenCapture.updateVideoConfig(instance.captureVideo, instance.cropRect, instance.captureOrientation);
        }
    }
    public static void setAudioCaptureFactory(Context context, int channel) {
        if(context == null) return;
        instance.audioSourceUsage = 1;
        instance.context = context;
        // Registers usage 1 for the given channel.
        attachAudioSourceToPublishChannel(channel);
    }

    public static void enableScreenCaptureAudioMixing(boolean enable) {
        if (enable) {
            instance.audioSourceUsage = 2;
        } else {
            instance.audioSourceUsage = 0;
        }
        // Always attaches to channel 0 with usage 2 or 0.
        attachAudioSourceToPublishChannel(0);
    }

    private static void attachAudioSourceToPublishChannel(int channel) {
        // Creates native source 0 on first use, then attaches it on every call, and finally pushes
        // the config so an existing audio capture learns the index.
        if (instance.audioSourceIndex == -1) {
            instance.audioSourceIndex = 0;
            initAudioCapture(instance.audioSourceIndex);
        }
        attachAudioSource(instance.audioSourceIndex, channel, instance.audioSourceUsage);
        if (instance.audioCapture != null) {
            instance.audioCapture.updateAudioConfig(instance.captureAudio,instance.sampleRate, instance.channels, instance.applicationVolume, instance.audioSourceIndex);
        }
    }

    public void setThis(long This) {
        mThis = This;
    }

    /**
     * Exists only to show the system consent dialog and hand its result back to the singleton; it
     * finishes on every path.
     */
    public static class ZegoScreenCaptureAssistantActivity extends Activity {

        private final int REQUEST_CODE = 1001;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Opened only by startCapture after projectionManager is set; a null manager is
            // reported as state 9, and the activity closes.
            if (instance.projectionManager == null) {
                Log.e(TAG, "ZegoScreenCaptureAssistantActivity projectionManager is null");
                OnScreenCaptureExceptionOccurredNative(mThis, 9);
                finish();
                return;
            }

            Intent intent = instance.projectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, REQUEST_CODE);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // RESULT_OK starts the service binding and reports state 0. Any other result,
            // including a cancelled dialog, reports state 4.
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                instance.bindForegroundService(resultCode, data);
                OnScreenCaptureExceptionOccurredNative(mThis, 0);
            } else {
                OnScreenCaptureExceptionOccurredNative(mThis, 4);
            }

            finish();
        }
    }

    public static native void uninitAudioSource(int sourceIndex);
    public static native void initAudioCapture(int sourceIndex);
    public static native void attachAudioSource(int sourceIndex, int publishChannel, int usage);

    public static native void OnScreenCaptureExceptionOccurredNative(long thiz, int state);
}
