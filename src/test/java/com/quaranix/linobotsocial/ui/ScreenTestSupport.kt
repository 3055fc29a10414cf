package com.quaranix.linobotsocial.ui

import android.os.Looper
import backend.BackendServer
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points the app at a fresh backend stand-in and stores [username]'s session (none if null). */
internal fun startBackend(username: String?): BackendServer {
    val server = BackendServer.start()
    System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl())
    val session = SessionManager(RuntimeEnvironment.getApplication())
    runBlocking {
        if (username == null) session.logout()
        else session.saveSession(server.tokenFor(username), server.userIdOf(username), username)
    }
    return server
}

/** Runs the main looper while the network and DataStore threads work, until [done] holds. */
internal fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
