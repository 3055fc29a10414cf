package com.quaranix.linobotsocial.ui

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.widget.TextView
import backend.BackendServer
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.api.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {

    private val server: BackendServer = startBackend("alice")
    /**
     * Granted before any call screen is built; every test here shares this application.
     */
    private val app = RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(Manifest.permission.RECORD_AUDIO) }

    @After
    fun stop() = server.stop()

    /** Alice calls [name] as ChatActivity's call button does. */
    private fun calling(name: String) =
        Robolectric.buildActivity(CallActivity::class.java, CallActivity.newIntent(app, name, server.userIdOf(name), ""))

    private fun call(name: String) = calling(name).setup().get()

    /** The callee's answer, as LinoBotMessagingService hands it on. */
    private fun accepted() {
        // The package is set, so the broadcast goes only to receivers in this app.
        app.sendBroadcast(Intent("com.quaranix.linobotsocial.CALL_ACCEPTED").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each recorded push is reduced to its type and caller id pair.
     */
    private fun pushTypes(name: String) = server.pushesFor(server.userIdOf(name)).map { it["type"] to it["callerId"] }

    private fun CallActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    @Test
    fun aCallToAMutualFollowerRingsTogglesAudioAndHangsUp() {
        val controller = calling("bob")
        val audio = controller.get().getSystemService(AudioManager::class.java)
        // Set before setup so the test can tell that the screen raises the ring stream to its
        // maximum and later restores 3.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0)
        val activity = controller.setup().get()
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals("Sonnerie...", activity.status())
        val alice = server.userIdOf("alice")
        // Exactly one push, a call request naming alice as caller, must reach bob.
        waitUntil { pushTypes("bob") == listOf("call_request" to alice) }

        val mute = activity.findViewById<android.view.View>(R.id.btnMute)
        mute.performClick()
        // Mute dims its button to half alpha; the speaker button goes to full alpha when enabled.
        assertEquals(0.5f, mute.alpha)
        val speaker = activity.findViewById<android.view.View>(R.id.btnSpeaker)
        speaker.performClick()
        assertEquals(1.0f, speaker.alpha)
        assertEquals("Haut-parleur activé", ShadowToast.getTextOfLatestToast())
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        activity.findViewById<android.view.View>(R.id.btnHangup).performClick()
        waitUntil { pushTypes("bob").last() == ("call_hangup" to alice) }
        // Hanging up restores the ring volume that was set before the call.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING))
        accepted() // an answer that comes while the ended call closes is not picked up
        assertEquals("Sonnerie...", activity.status())
        // Finishing is posted with a delay, so one second of looper time must pass before it
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingAnAnsweredCallTellsTheOtherSide() {
        // Only setup is run here, so the controller can later drive pause, stop and destroy.
        val controller = calling("bob").setup()
        waitUntil { pushTypes("bob").size == 1 }
        accepted()
        // An answer moves the status from ringing to initialising.
        assertEquals("Initialisation...", controller.get().status())
        // Leaving through the lifecycle, not the hang-up button, must still send call_hangup.
        controller.pause().stop().destroy()
        waitUntil { pushTypes("bob").last() == ("call_hangup" to server.userIdOf("alice")) }
    }

    @Test
    fun anUnansweredCallEndsAfter45SecondsAndARefusedOrFailedRequestEndsIt() {
        val activity = call("bob")
        waitUntil { pushTypes("bob").size == 1 }
        // At 44 seconds the call still rings; the 45th second shows the timeout status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertEquals("Sonnerie...", activity.status())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Pas de réponse", activity.status())
        // The timeout status shows for a second before the screen closes.
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)

        // carol follows alice, alice doesn't follow carol: the server answers 403
        val refused = call("carol")
        waitUntil { refused.isFinishing }
        assertEquals("Vous devez être amis pour appeler", ShadowToast.getTextOfLatestToast())
        // A refused request sends no push to the callee.
        assertEquals(emptyList<Any>(), pushTypes("carol"))

        // The JVM-wide base URL now points at a closed loopback port, so the request fails to
        // connect.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:1/api/") // nothing listens
        val offline = call("bob")
        waitUntil { offline.isFinishing }
        assertEquals("Erreur connexion", ShadowToast.getTextOfLatestToast())
    }
}
