package com.quaranix.linobotsocial.ui

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.data.model.CallRejectRequest
import com.quaranix.linobotsocial.service.LinoBotMessagingService
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class IncomingCallActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        sessionManager = SessionManager(this)

        val callerNameTextView = findViewById<TextView>(R.id.caller_name_textview)
        val answerButton = findViewById<Button>(R.id.answer_button)
        val rejectButton = findViewById<Button>(R.id.reject_button)

        val callerName = intent.getStringExtra("CALLER_NAME")
        val callerId = intent.getStringExtra("CALLER_ID") // On l'utilise pour envoyer le rejet

        callerNameTextView.text = "Incoming call from $callerName"

        answerButton.setOnClickListener {
            // Un appel a été accepté, on efface la notification.
            stopCallNotification()

            val intent = Intent(this, CallActivity::class.java)
            intent.putExtra("username", callerName)
            intent.putExtra("user_id", callerId)
            intent.putExtra("IS_INCOMING", true)
            startActivity(intent)
            // The screen is closed so Back from the call does not return to this incoming screen.
            finish()
        }

        rejectButton.setOnClickListener {
            // Un appel a été refusé, on efface la notification.
            stopCallNotification()
            // On envoie la notification de refus au serveur
            if (callerId != null) {
                sendCallRejectedNotification(callerId)
            }
            finish()
        }
    }

    /**
     * Envoie une notification au serveur pour informer l'appelant que l'appel a été refusé.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun sendCallRejectedNotification(callerId: String) {
        // The request is not tied to this screen, which finish() destroys right after the tap.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Without a stored token nothing is sent and no broadcast happens.
                val token = sessionManager.getAuthToken() ?: return@launch
                ApiClient.apiService.sendCallRejected("Bearer $token", CallRejectRequest(callerId))
                // Diffuse localement que l'appel a été refusé
                val rejectIntent = Intent("com.quaranix.linobotsocial.CALL_REJECTED")
                sendBroadcast(rejectIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Annule la notification et arrête les vibrations.
     */
    private fun stopCallNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // cancel() removes only the notification with this id and no tag, so it must match the id
        // the call notification was posted with.
        notificationManager.cancel(LinoBotMessagingService.CALL_NOTIFICATION_ID)
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vibrator.cancel()
    }
}
