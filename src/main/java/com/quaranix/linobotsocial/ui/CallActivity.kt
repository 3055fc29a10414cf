package com.quaranix.linobotsocial.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.data.model.CallAnswerRequest
import com.quaranix.linobotsocial.data.model.CallHangupRequest
import com.quaranix.linobotsocial.data.model.CallRequest
import com.quaranix.linobotsocial.ui.base.BaseActivity

import im.zego.zegoexpress.ZegoExpressEngine
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.constants.ZegoRoomState
import im.zego.zegoexpress.constants.ZegoScenario
import im.zego.zegoexpress.constants.ZegoUpdateType
import im.zego.zegoexpress.entity.ZegoRoomConfig
import im.zego.zegoexpress.entity.ZegoStream
import im.zego.zegoexpress.entity.ZegoUser

import java.util.Locale

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class CallActivity : BaseActivity() {

    private lateinit var tvTimer: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnMute: ImageButton
    private lateinit var btnSpeaker: ImageButton

    private var engine: ZegoExpressEngine? = null
    private lateinit var sessionManager: SessionManager

    /**
     * Set by endCall; it also tells onDestroy whether cleanup is still needed, and onCallAccepted
     * that the call is over.
     */
    private var isEngineDestroyed = false

    // Ringtone pour la sonnerie
    private var ringtone: Ringtone? = null
    // Ring volume before the outgoing ring raised it; endCall puts it back.
    private var ringVolumeBeforeCall: Int? = null

    // BroadcastReceiver pour recevoir les signaux
    private val callEventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.quaranix.linobotsocial.CALL_ACCEPTED" -> {
                    onCallAccepted()
                }
                "com.quaranix.linobotsocial.CALL_REJECTED" -> {
                    Toast.makeText(context, "Appel rejeté", Toast.LENGTH_SHORT).show()
                    endCall(false)
                }
                "com.quaranix.linobotsocial.CALL_HANGUP" -> {
                    Toast.makeText(context, "L'autre utilisateur a raccroché", Toast.LENGTH_SHORT).show()
                    endCall(false)
                }
            }
        }
    }

    // Identifiants Zego
    private val APP_ID = 0L
    private val APP_SIGN = "YOUR_ZEGO_APP_SIGN"

    private var isMuted = false
    private var isSpeakerOn = false // OFF par défaut
    private var isRunning = false

    private var seconds = 0
    private val handler = Handler(Looper.getMainLooper())

    /**
     * When this is empty, none of the three signals is sent. It is also half of the room ID.
     */
    private var recipientId: String = ""

    companion object {
        private const val PERMISSION_REQUEST_CODE = 123
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_AVATAR_URL = "avatar_url"

        fun newIntent(context: Context, username: String, userId: String, avatarUrl: String = ""): Intent {
            return Intent(context, CallActivity::class.java).apply {
                putExtra(EXTRA_USERNAME, username)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_AVATAR_URL, avatarUrl)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        sessionManager = SessionManager(this)

        val username = intent.getStringExtra(EXTRA_USERNAME) ?: "Inconnu"
        recipientId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        val avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL) ?: ""

        val tvUsername = findViewById<TextView>(R.id.tvUsername)
        val ivAvatar = findViewById<ImageView>(R.id.ivAvatar)
        tvUsername.text = username

        val imageLoader = Coil.imageLoader(ivAvatar.context)
        val request = ImageRequest.Builder(ivAvatar.context)
            .data(avatarUrl)
            .target(ivAvatar)
            .placeholder(R.drawable.bg_avatar_placeholder)
            .error(R.drawable.bg_avatar_placeholder)
            .transformations(CircleCropTransformation())
            .build()
        imageLoader.enqueue(request)

        tvTimer = findViewById(R.id.tvTimer)
        tvStatus = findViewById(R.id.tvStatus)
        btnMute = findViewById(R.id.btnMute)
        btnSpeaker = findViewById(R.id.btnSpeaker)
        val btnHangup = findViewById<ImageButton>(R.id.btnHangup)

        btnHangup.setOnClickListener { endCall(true) }
        btnMute.setOnClickListener { onMuteClick() }
        btnSpeaker.setOnClickListener { onSpeakerClick() }

        // Enregistrer le BroadcastReceiver pour recevoir les signaux
        val filter = IntentFilter().apply {
            addAction("com.quaranix.linobotsocial.CALL_ACCEPTED")
            addAction("com.quaranix.linobotsocial.CALL_REJECTED")
            addAction("com.quaranix.linobotsocial.CALL_HANGUP")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver takes only broadcasts from this app. Older versions take
            // only senders holding this app's signature permission (declared in the manifest).
            registerReceiver(callEventsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(callEventsReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }

        checkPermissionAndStart()
    }

    private fun checkPermissionAndStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST_CODE)
        } else {
            startCallProcess()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE
            && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCallProcess()
        } else {
            Toast.makeText(this, "Permission micro requise pour appeler", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun startCallProcess() {
        // newIntent never sets this extra, so intents built by it always start an outgoing call.
        val isIncomingCall = intent.getBooleanExtra("IS_INCOMING", false)

        if (isIncomingCall) {
            // Appel entrant accepté → envoyer signal + connecter
            onIncomingCallAccepted()
        } else {
            // Appel sortant → jouer sonnerie + envoyer notification
            onOutgoingCallPlaced()
        }
    }

    // Appel entrant accepté
    private fun onIncomingCallAccepted() {
        tvStatus.text = "Accepté..."
        isRunning = true
        handler.post(timerRunnable)

        // Envoyer le signal CALL_ACCEPTED à l'appelant
        sendCallAcceptedNotification()

        // Connecter au flux
        handler.postDelayed({
            initZegoAndJoinRoom()
        }, 300)
    }

    // Appel sortant → jouer sonnerie et envoyer notification
    private fun onOutgoingCallPlaced() {
        // Étape 1 : Jouer la sonnerie
        try {
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(this, ringtoneUri)

            // Configurer le volume au MAXIMUM
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
            // This changes the device's ring stream volume until endCall restores it. The system
            // volume panel is shown.
            ringVolumeBeforeCall = audioManager.getStreamVolume(AudioManager.STREAM_RING)
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_SHOW_UI)

            // Jouer la sonnerie
            ringtone?.play()

            // Relancer la sonnerie manuellement toutes les 5 s tant que ça sonne
            val repeatRingtoneRunnable = object : Runnable {
                override fun run() {
                    // Re-plays the ringtone every 5 s only while the call is unanswered and the
                    // status still says "Sonnerie". Once the call is accepted or the status
                    // changes, the chain stops.
                    if (!isRunning && tvStatus.text.contains("Sonnerie")) {
                        try {
                            if (ringtone?.isPlaying == false) {
                                ringtone?.play()
                                Log.d("CallActivity", "Sonnerie relancée")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        handler.postDelayed(this, 5000)
                    }
                }
            }
            handler.postDelayed(repeatRingtoneRunnable, 5000)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("CallActivity", "Erreur sonnerie: ${e.message}")
        }

        // Étape 2 : Envoyer la notification au destinataire
        sendCallNotification()

        // Étape 3 : Attendre la réponse (45 secondes max)
        tvStatus.text = "Sonnerie..."

        // After 45 s, endCallIfNoAnswer does nothing if the call has been accepted in the meantime
        // (isRunning is true).
        handler.postDelayed({
            endCallIfNoAnswer()
        }, 45000)
    }

    // L'autre personne a accepté → SE CONNECTER AU FLUX AUDIO
    private fun onCallAccepted() {
        runOnUiThread {
            // A call already ended (during the delay before the screen closes) is not picked up.
            if (isEngineDestroyed) return@runOnUiThread
            // 1. Arrêter la sonnerie
            try {
                ringtone?.stop()
                Log.d("CallActivity", "Sonnerie arrêtée - appel accepté")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvStatus.text = "Initialisation..."
            isRunning = true
            handler.post(timerRunnable)

            // 2. SE CONNECTER AU FLUX
            initZegoAndJoinRoom()
        }
    }

    private fun onMuteClick() {
        isMuted = !isMuted
        btnMute.alpha = if (isMuted) 0.5f else 1.0f
        // Before the engine exists this only records the flag. The flag is applied once the room
        // connects.
        engine?.muteMicrophone(isMuted)
    }

    // HAUT-PARLEUR : Contrôle le MODE AUDIO du système
    private fun onSpeakerClick() {
        isSpeakerOn = !isSpeakerOn
        btnSpeaker.alpha = if (isSpeakerOn) 1.0f else 0.5f

        // Accéder à AudioManager directement (système Android)
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Changer le MODE AUDIO (global pour toute la conversation)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        // Activer/désactiver le haut-parleur via AudioManager (par réflexion)
        try {
            // setSpeakerphoneOn is called through reflection; a failure is only logged. Audio is
            // routed through Zego as well, just below.
            val setSpeakerMethod = AudioManager::class.java.getMethod("setSpeakerphoneOn", Boolean::class.javaPrimitiveType)
            setSpeakerMethod.invoke(audioManager, isSpeakerOn)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Router l'audio via le SDK Zego
        engine?.setAudioRouteToSpeaker(isSpeakerOn)

        val status = if (isSpeakerOn) "activé" else "désactivé"
        Toast.makeText(this, "Haut-parleur $status", Toast.LENGTH_SHORT).show()
    }

    // Envoyer la notification au destinataire
    private fun sendCallNotification() {
        if (recipientId.isEmpty()) return

        lifecycleScope.launch {
            try {
                // Without a token, nothing is sent and the screen keeps ringing until the timeout.
                val token = sessionManager.getAuthToken() ?: return@launch

                val response = ApiClient.apiService.sendCallNotification(
                    "Bearer $token",
                    CallRequest(recipientId)
                )

                if (!response.isSuccessful) {
                    // Only a 403 ends the call here. Other error codes leave it ringing until the
                    // 45 s timeout. A thrown exception ends the call.
                    if (response.code() == 403) {
                        runOnUiThread {
                            Toast.makeText(
                                this@CallActivity,
                                "Vous devez être amis pour appeler",
                                Toast.LENGTH_LONG
                            ).show()
                            endCall(false)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@CallActivity, "Erreur connexion", Toast.LENGTH_SHORT).show()
                    endCall(false)
                }
            }
        }
    }

    // Envoyer la confirmation "j'ai accepté l'appel"
    private fun sendCallAcceptedNotification() {
        if (recipientId.isEmpty()) return

        lifecycleScope.launch {
            try {
                val token = sessionManager.getAuthToken() ?: return@launch

                val response = ApiClient.apiService.sendCallAccepted(
                    "Bearer $token",
                    CallAnswerRequest(recipientId)
                )

                // The result only picks the toast; the room join goes ahead either way.
                if (response.isSuccessful) {
                    runOnUiThread {
                        Toast.makeText(this@CallActivity, "Appel accepté", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@CallActivity, "Erreur: Impossible d'accepter l'appel", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@CallActivity, "Erreur réseau", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Envoyer le signal d'hangup à l'autre
    // Not tied to this screen's lifecycle: the signal still goes out when the screen is destroyed.
    @OptIn(DelicateCoroutinesApi::class)
    private fun sendCallHangupNotification() {
        if (recipientId.isEmpty()) return

        GlobalScope.launch(Dispatchers.Main) {
            try {
                val token = sessionManager.getAuthToken() ?: return@launch
                Log.d("CallActivity", "[HANGUP] Envoi signal hangup à $recipientId...")

                val response = ApiClient.apiService.sendCallHangup(
                    "Bearer $token",
                    CallHangupRequest(recipientId)
                )

                if (response.isSuccessful) {
                    Log.d("CallActivity", "[HANGUP] Signal envoyé avec succès à $recipientId")
                } else {
                    Log.e("CallActivity", "[HANGUP] Erreur réponse: ${response.code()}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("CallActivity", "[HANGUP] Erreur: ${e.message}")
            }
        }
    }

    private val timerRunnable = object : Runnable {
        override fun run() {
            // Ticks once per second while isRunning. Both accept paths post it immediately, so the
            // first tick shows 00:01 right away.
            if (isRunning) {
                seconds++
                updateTimer()
                handler.postDelayed(this, 1000)
            }
        }
    }

    private fun updateTimer() {
        // Example: seconds = 125 gives mins 2 and secs 5, shown as "02:05".
        val mins = seconds / 60
        val secs = seconds % 60
        tvTimer.text = String.format(Locale.getDefault(), "%02d:%02d", mins, secs)
    }

    private fun endCallIfNoAnswer() {
        // Shows "Pas de réponse" for 1 s before closing, without sending a hangup signal.
        if (!isRunning) {
            ringtone?.stop() // Arrêter la sonnerie
            tvStatus.text = "Pas de réponse"
            handler.postDelayed({
                endCall(false)
            }, 1000)
        }
    }

    private fun endCall(shouldNotify: Boolean) {
        // Arrêter la sonnerie immédiatement
        ringtone?.stop()
        ringtone = null

        isRunning = false
        // This clears every pending task on the handler: the timer, the ringtone repeat, the 45 s
        // timeout and a delayed join. The delayed finish below must be posted after this call, or
        // it would be removed too.
        handler.removeCallbacksAndMessages(null)

        // endCall can be reached from the hangup button, a broadcast, the no-answer timeout, a
        // failed notification and onDestroy. This flag makes sure the room is left and the engine
        // destroyed only once. The flag is set even when no engine was ever created.
        if (!isEngineDestroyed) {
            engine?.logoutRoom()
            ZegoExpressEngine.destroyEngine(null)
            isEngineDestroyed = true
        }

        // The device's ring volume and audio routing go back to what they were before the call.
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        ringVolumeBeforeCall?.let { audioManager.setStreamVolume(AudioManager.STREAM_RING, it, 0) }
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false

        if (shouldNotify && recipientId.isNotEmpty()) {
            sendCallHangupNotification()
            // Laisser le temps d'envoyer la notification avant de fermer l'Activity
            handler.postDelayed({
                finish()
            }, 1000)
        } else {
            finish()
        }
    }

    // CONNEXION AU FLUX AUDIO
    private fun initZegoAndJoinRoom() {
        // Without an app ID and sign, no engine is created. The screen stays open, and mute and
        // speaker then only change their flags.
        if (APP_ID == 0L || APP_SIGN.isEmpty()) {
            Toast.makeText(this, "AUDIO ERREUR: AppID manquant", Toast.LENGTH_LONG).show()
            return
        }

        engine = ZegoExpressEngine.createEngine(APP_ID, APP_SIGN, false, ZegoScenario.COMMUNICATION, application, null)

        engine?.setEventHandler(object : IZegoEventHandler() {
            override fun onRoomStateUpdate(roomID: String, state: ZegoRoomState, errorCode: Int, extendedData: JSONObject) {
                super.onRoomStateUpdate(roomID, state, errorCode, extendedData)

                if (state == ZegoRoomState.CONNECTED) {
                    // Without a stored user ID, "unknown" is used both for the stream name and in
                    // the room ID.
                    val myId = sessionManager.getUserId() ?: "unknown"
                    engine?.startPublishingStream("stream_$myId")

                    // Configuration audio + connexion
                    val activity = this@CallActivity
                    // Runs 500 ms after the room connects. It re-applies the mute and speaker
                    // flags, because toggles made before the engine existed only changed the
                    // flags. Posted on the activity's handler, so endCall drops it.
                    activity.handler.postDelayed({
                        // Étape 1 : Passer en mode communication Android
                        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        audioManager.isSpeakerphoneOn = activity.isSpeakerOn

                        // Étape 2 : Appliquer l'état du micro
                        activity.engine?.muteMicrophone(activity.isMuted)

                        // Étape 3 : Router l'audio via le SDK
                        activity.engine?.setAudioRouteToSpeaker(activity.isSpeakerOn)

                        activity.runOnUiThread {
                            activity.tvStatus.text = "En appel"
                            Toast.makeText(activity, "Son actif", Toast.LENGTH_SHORT).show()
                        }
                    }, 500)
                }
            }

            override fun onRoomStreamUpdate(
                roomID: String?,
                updateType: ZegoUpdateType?,
                streamList: ArrayList<ZegoStream>?,
                extendedData: JSONObject?
            ) {
                super.onRoomStreamUpdate(roomID, updateType, streamList, extendedData)
                if (updateType == ZegoUpdateType.ADD) {
                    // Only the first stream of an added batch is played.
                    val remoteStreamID = streamList?.get(0)?.streamID ?: return
                    engine?.startPlayingStream(remoteStreamID)
                }
            }
        })

        val myId = sessionManager.getUserId() ?: "unknown"
        val targetId = recipientId
        // Même nom de salle des deux côtés : identifiants triés
        val roomID = if (myId < targetId) "${myId}_${targetId}" else "${targetId}_${myId}"
        val user = ZegoUser(myId)
        val config = ZegoRoomConfig()
        config.isUserStatusNotify = true

        engine?.loginRoom(roomID, user, config)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nettoyer le BroadcastReceiver
        try {
            // Unregistering is wrapped in a try so a failure here does not stop the engine cleanup
            // below.
            unregisterReceiver(callEventsReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!isEngineDestroyed) {
            // This is reached only if endCall never ran. The other side is notified whether the
            // call was still ringing or already running.
            endCall(true)
        }
    }
}
