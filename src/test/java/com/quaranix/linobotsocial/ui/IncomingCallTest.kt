/*
 * Tests call signalling between two devices in one process, with the stored session deciding which
 * user the app acts as. Alice's `CallActivity` asks the server to call bob. The server records a
 * push for bob, and `deliver` hands the latest push to `LinoBotMessagingService` as a
 * `RemoteMessage`. The service then shows the incoming screen, notification 9999 and vibration.
 * Answering, rejecting and hanging up send pushes back the other way, and `deliver` again plays
 * them on the receiving device. Activities opened with `open` are tracked so a test can drive
 * their destruction.
 */
package com.quaranix.linobotsocial.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import backend.BackendServer
import com.google.firebase.messaging.RemoteMessage
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.service.LinoBotMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {

    private val server: BackendServer = startBackend("alice")
    /**
     * Granted up front so the call screens get microphone permission without a prompt.
     */
    private val app = RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(Manifest.permission.RECORD_AUDIO) }
    /**
     * One service instance receives every delivered push, for both users.
     */
    private val service = Robolectric.buildService(LinoBotMessagingService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stop() = server.stop()

    /**
     * Overwriting the stored session switches the device to [name]; pushes handled afterwards are
     * handled as that user.
     */
    private fun signIn(name: String) = runBlocking { SessionManager(app).saveSession(server.tokenFor(name), server.userIdOf(name), name) }

    private fun pushes(name: String) = server.pushesFor(server.userIdOf(name))

    /** Waits for [name]'s push of [type] and hands it to the messaging service on [name]'s device. */
    private fun deliver(name: String, type: String) {
        // Waits until the newest push recorded for [name] has the expected type, so an older push
        // is never delivered by mistake.
        waitUntil { pushes(name).lastOrNull()?.get("type") == type }
        // Copies each key and value of the recorded push into the message data.
        service.onMessageReceived(RemoteMessage.Builder("$name@push").apply { pushes(name).last().forEach { (k, v) -> addData(k, v) } }.build())
        // The condition is already true, so the wait only lets the work started by the message
        // run.
        waitUntil { true }
    }

    /**
     * The controllers of the activities opened by `open`, looked up again by `destroyed`.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> open(type: Class<T>, intent: Intent) = Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** The system destroys [this] once it has finished. */
    private fun Activity.destroyed() = controllers.first { it.get() === this }.pause().stop().destroy()

    private fun Activity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    /** Alice calls bob; bob's device receives the call and shows the incoming screen. */
    private fun ring(): Pair<CallActivity, IncomingCallActivity> {
        // Opened while alice's session is stored, so the call request goes out as alice; only then
        // does the device switch to bob.
        val caller = open(CallActivity::class.java, CallActivity.newIntent(app, "bob", server.userIdOf("bob")))
        signIn("bob")
        deliver("bob", "call_request")
        // Builds the incoming screen from the intent the service started.
        val incoming = open(IncomingCallActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals("Incoming call from Alice Martin", incoming.findViewById<TextView>(R.id.caller_name_textview).text.toString())
        // The notification's content intent carries the caller's id.
        val opened = shadowOf(notifications.getNotification(9999).contentIntent).savedIntent
        assertEquals(server.userIdOf("alice"), opened.getStringExtra("CALLER_ID"))
        return caller to incoming
    }

    @Test
    fun answeringConnectsBothSidesAndHangingUpEndsTheCallersCall() {
        val (caller, incoming) = ring()
        incoming.findViewById<android.view.View>(R.id.answer_button).performClick()
        assertTrue(incoming.isFinishing)
        // Answering removes the incoming call notification.
        assertNull(notifications.getNotification(9999))
        val started = shadowOf(incoming).nextStartedActivity
        assertTrue(started.getBooleanExtra("IS_INCOMING", false))
        val callee = open(CallActivity::class.java, started)
        assertEquals("Accepté...", callee.status())
        waitUntil { pushes("alice").lastOrNull()?.get("type") == "call_accepted" }
        assertEquals(server.userIdOf("bob"), pushes("alice").last()["callerId"])
        // Advances the main looper by 300 ms so delayed work runs; the test then expects the audio
        // error toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(ShadowToast.showedToast("AUDIO ERREUR: AppID manquant"))

        // The caller keeps ringing until the accepted push reaches alice's device.
        assertEquals("Sonnerie...", caller.status())
        deliver("alice", "call_accepted")
        assertEquals("Initialisation...", caller.status())
        assertFalse(caller.isFinishing)
        callee.findViewById<android.view.View>(R.id.btnHangup).performClick()
        // The hang-up push finishes the caller's screen.
        deliver("alice", "call_hangup")
        assertTrue(caller.isFinishing)
    }

    @Test
    fun rejectingEndsTheCallersCall() {
        val (caller, incoming) = ring()
        incoming.findViewById<android.view.View>(R.id.reject_button).performClick()
        assertTrue(incoming.isFinishing)
        // Destroys the finished screen; the test then waits for the `CALL_REJECTED` broadcast.
        incoming.destroyed()
        waitUntil { shadowOf(app).broadcastIntents.any { it.action == "com.quaranix.linobotsocial.CALL_REJECTED" } }
        assertNull(notifications.getNotification(9999))
        deliver("alice", "call_rejected")
        // The rejection push carries bob's id in "callerId".
        assertEquals(server.userIdOf("bob"), pushes("alice").last()["callerId"])
        assertTrue(caller.isFinishing)
        assertEquals("Appel rejeté", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theCallersHangUpWhileRingingStopsTheRing() {
        val (caller, _) = ring()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // Switches to alice so the hang-up is sent as the caller.
        signIn("alice")
        caller.findViewById<android.view.View>(R.id.btnHangup).performClick()
        // Bob's device gets the hang-up while it is still ringing, which clears the notification
        // and stops the vibration.
        deliver("bob", "call_hangup")
        assertNull(notifications.getNotification(9999))
        assertFalse(vibrator.isVibrating)
    }
}
