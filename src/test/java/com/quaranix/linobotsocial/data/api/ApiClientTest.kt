package com.quaranix.linobotsocial.data.api

import backend.BackendServer
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.repository.ApiRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val server = BackendServer.start()

    @After
    fun stop() = server.stop()

    // ApiClient.init runs in the Application, so the repository call below needs no setup of its own.
    @Test
    fun aCallWithoutTokenStillCarriesTheStoredSession() = runBlocking {
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl())
        val app = RuntimeEnvironment.getApplication()
        val session = SessionManager(app)
        val bob = server.userIdOf("bob")

        session.logout()
        assertFalse(ApiRepository().getUserById(bob).getOrThrow().isFollowedByYou)

        session.saveSession(server.tokenFor("alice"), server.userIdOf("alice"), "alice")
        val seenByAlice = ApiRepository().getUserById(bob).getOrThrow()
        assertTrue(seenByAlice.isFollowedByYou)
        assertEquals("bob", seenByAlice.username)
    }
}
