// Stand-in for the Zego SDK class of this name (its native engine is not available here).
package im.zego.internal.screencapture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

/**
 * The foreground service a screen capture runs under. If the system refuses to put it in the foreground
 * (SecurityException), occurSecurityException() says so.
 */
public class ZegoScreenCaptureService extends Service {
    private static final String CHANNEL_ID = "zego_screen_capture";
    private static final int NOTIFICATION_ID = 1024;

    private final IBinder binder = new ZegoScreenCaptureLocalBinder();
    private boolean securityException;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .build();
        try {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } catch (SecurityException e) {
            securityException = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean occurSecurityException() {
        return securityException;
    }

    public class ZegoScreenCaptureLocalBinder extends Binder {
        public ZegoScreenCaptureService getService() {
            return ZegoScreenCaptureService.this;
        }
    }
}
