/*
 * Runs SessionManager against the Robolectric application to check two session behaviours. Saving
 * a session marks the user logged in and fills the sync and flow getters. Logout blanks everything
 * except the push token. A second save also replaces the role flags of the first.
 */
package com.quaranix.linobotsocial.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {

    private val session = SessionManager(RuntimeEnvironment.getApplication())

    @Test
    fun saveMarksLoggedInAndLogoutBlanksAllButTheFcmToken() = runBlocking {
        // The push token is saved before the session so the test can show that logout leaves it in
        // place.
        session.saveFcmToken("fcm-1")
        session.saveSession(token = "t1", userId = "u3", username = "alice", isAdmin = true)

        assertTrue(session.isLoggedIn.first())
        assertEquals("alice", session.getDisplayNameSync()) // the display name defaults to the username
        assertEquals("t1", session.getAuthToken())
        assertEquals("u3", session.getUserId())
        assertTrue(session.isAdminSync())

        session.logout()
        assertFalse(session.isLoggedInSync())
        // Logout leaves empty strings rather than nulls for the token and user id.
        assertEquals("", session.getAuthToken())
        assertEquals("", session.userId.first())
        assertFalse(session.isAdmin.first())
        assertEquals("fcm-1", session.getFcmTokenSync())
    }

    @Test
    fun aNewSessionDropsTheRolesOfTheLastOne() = runBlocking {
        // The first session sets two roles; the second passes none, so it relies on the defaults
        // to clear them.
        session.saveSession("t1", "u1", "lino", isFounder = true, isVerified = true)
        session.saveSession("t2", "u4", "bob")

        assertFalse(session.isFounderSync())
        assertFalse(session.isVerifiedSync())
        assertEquals("t2", session.token.first())
    }
}
