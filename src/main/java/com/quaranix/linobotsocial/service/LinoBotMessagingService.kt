/*
 * Turns incoming push data messages into call handling, with the type field choosing the branch. A
 * call request posts a high-priority call notification under a fixed id, opens
 * IncomingCallActivity directly and starts a looping vibration. These last until something cancels
 * them, which stopRinging does when the caller hangs up. The caller's other signals become
 * broadcasts limited to this package. A new push token is stored through SessionManager as soon as
 * it arrives.
 */
package com.quaranix.linobotsocial.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.ui.IncomingCallActivity
import kotlinx.coroutines.runBlocking

/**
 * Receives the push messages. A call request shows the incoming call (notification 9999, which
 * IncomingCallActivity cancels, plus the screen itself); the caller's other signals become the
 * broadcasts CallActivity listens for, and a hang-up also ends a ring still going.
 */
class LinoBotMessagingService : FirebaseMessagingService() {

    companion object {
        private const val CALL_CHANNEL_ID = "calls"
        /**
         * Because the id is fixed, a second call request replaces the first notification instead
         * of adding one, and a single cancel by this id clears it.
         */
        internal const val CALL_NOTIFICATION_ID = 9999
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Called on a background thread, so blocking until the token is stored is fine.
        runBlocking { SessionManager(this@LinoBotMessagingService).saveFcmToken(token) }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // A message with no type or an unknown type matches no branch and is ignored. A call
        // request with a missing name or id passes empty strings on.
        when (data["type"]) {
            "call_request" -> showIncomingCall(data["callerName"] ?: "", data["callerId"] ?: "")
            "call_accepted" -> sendCallBroadcast("com.quaranix.linobotsocial.CALL_ACCEPTED")
            "call_rejected" -> sendCallBroadcast("com.quaranix.linobotsocial.CALL_REJECTED")
            "call_hangup" -> {
                // The ring is stopped here, before the broadcast, so it ends whether or not any
                // receiver is listening.
                stopRinging()
                sendCallBroadcast("com.quaranix.linobotsocial.CALL_HANGUP")
            }
        }
    }

    private fun showIncomingCall(callerName: String, callerId: String) {
        val intent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra("CALLER_NAME", callerName)
            putExtra("CALLER_ID", callerId)
            // NEW_TASK is required to start an activity from a service. CLEAR_TOP removes any
            // activities above an IncomingCallActivity already in the task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call request rewrite the extras of
        // the same pending intent, so the notification opens the latest caller.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating one that already exists adds no duplicate,
        // so it is done on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CALL_CHANNEL_ID, "Appels", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle("Appel entrant")
            .setContentText(callerName)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(CALL_NOTIFICATION_ID, notification)

        startActivity(intent)

        // Rings by vibration until IncomingCallActivity cancels it.
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // The timings are: wait 0 ms, vibrate 1000 ms, pause 1000 ms.
        val pattern = longArrayOf(0, 1000, 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 0 loops the pattern from its start until Vibrator.cancel is called.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, 0)
        }
    }

    /** A caller who hangs up while it rings ends the ring started above, as IncomingCallActivity does. */
    private fun stopRinging() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(CALL_NOTIFICATION_ID)
        (getSystemService(VIBRATOR_SERVICE) as Vibrator).cancel()
    }

    private fun sendCallBroadcast(action: String) {
        // Limited to this app, matching CallActivity's non-exported receiver.
        sendBroadcast(Intent(action).setPackage(packageName))
    }
}
