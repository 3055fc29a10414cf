package com.quaranix.linobotsocial.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import backend.BackendServer
import com.google.firebase.messaging.RemoteMessage
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.data.model.CallHangupRequest
import com.quaranix.linobotsocial.data.model.CallRequest
import com.quaranix.linobotsocial.ui.IncomingCallActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinoBotMessagingServiceTest {

    private val server = BackendServer.start().also { System.setProperty(ApiClient.BASE_URL_PROPERTY, it.baseUrl()) }
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(LinoBotMessagingService::class.java).create().get()

    @After
    fun stop() = server.stop()

    /** Hands bob's last push, as the stand-in recorded it, to the service. */
    private fun deliverBobsLastPush() {
        val push = server.pushesFor(server.userIdOf("bob")).last()
        val message = RemoteMessage.Builder("bob@push").apply { push.forEach { (k, v) -> addData(k, v) } }.build()
        service.onMessageReceived(message)
    }

    @Test
    fun aCallRequestShowsTheIncomingCall() {
        runBlocking { ApiClient.apiService.sendCallNotification("Bearer ${server.tokenFor("alice")}", CallRequest(server.userIdOf("bob"))) }
        deliverBobsLastPush()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, started.component?.className)
        assertEquals("Alice Martin", started.getStringExtra("CALLER_NAME"))
        assertEquals(server.userIdOf("alice"), started.getStringExtra("CALLER_ID"))

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9999)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, opened.component?.className)
        assertEquals(server.userIdOf("alice"), opened.getStringExtra("CALLER_ID"))
    }

    @Test
    fun aHangupPushReachesTheCallScreensReceiver() {
        val received = mutableListOf<String?>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { received.add(intent?.action) }
        }, IntentFilter("com.quaranix.linobotsocial.CALL_HANGUP"))

        runBlocking { ApiClient.apiService.sendCallHangup("Bearer ${server.tokenFor("alice")}", CallHangupRequest(server.userIdOf("bob"))) }
        deliverBobsLastPush()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("com.quaranix.linobotsocial.CALL_HANGUP"), received)
    }
}
