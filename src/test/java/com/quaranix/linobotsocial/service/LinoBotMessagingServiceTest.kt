/*
 * Checks that a new push token handed to LinoBotMessagingService is written to the session. A
 * separate SessionManager reads it back, so the check is against stored state.
 */
package com.quaranix.linobotsocial.service

import com.quaranix.linobotsocial.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The call pushes themselves go through this service in ui/IncomingCallTest.
@RunWith(RobolectricTestRunner::class)
class LinoBotMessagingServiceTest {

    @Test
    fun aNewPushTokenIsKeptInTheSession() {
        // create() runs the service's onCreate before onNewToken is called directly with the
        // token.
        Robolectric.buildService(LinoBotMessagingService::class.java).create().get().onNewToken("push-token-1")
        // A fresh SessionManager on the same application reads what the service stored.
        assertEquals("push-token-1", runBlocking { SessionManager(RuntimeEnvironment.getApplication()).getFcmTokenSync() })
    }
}
