/*
 * Tests `LoginActivity`. With a stored session, the activity goes straight to `MainActivity`.
 * Without one, it checks the fields and shows a toast when the credentials are wrong. A successful
 * login saves the user's id and verified flag through `SessionManager`. Each test starts the
 * backend itself, with or without a session, before it builds the activity.
 */
package com.quaranix.linobotsocial.ui

import android.widget.Button
import android.widget.EditText
import backend.BackendServer
import com.google.android.material.textfield.TextInputLayout
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Assigned at the start of every test; a test that doesn't assign it fails in `stop`.
     */
    private lateinit var server: BackendServer

    @After
    fun stop() = server.stop()

    @Test
    fun aStoredSessionGoesStraightToTheFeed() {
        // Alice's session is stored before the activity starts, so its start-up check finds it.
        server = startBackend("alice")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPasswordThenKeepsTheSession() {
        server = startBackend(null)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = activity.findViewById<Button>(R.id.login_button)
        val username = activity.findViewById<EditText>(R.id.username_input)
        val password = activity.findViewById<EditText>(R.id.password_input)
        // The condition is already true, so the wait only lets the start-up session check run;
        // with no session nothing is started.
        waitUntil { true }
        assertNull(shadowOf(activity).peekNextStartedActivity())

        password.setText("alice123")
        login.performClick()
        // An empty username is refused on its field before any request is made.
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.username_layout).error)

        // Logs in with the email in the username field.
        username.setText("alice@linobot.test")
        password.setText("wrong")
        login.performClick()
        // The wrong password is rejected by the server, so the test waits for the toast.
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Identifiants incorrects", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())

        password.setText("alice123")
        login.performClick()
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val session = SessionManager(activity)
        runBlocking {
            // The saved session holds the id the server knows for alice.
            assertEquals(server.userIdOf("alice"), session.getUserIdSync())
            assertTrue(session.isVerifiedSync()) // alice's role comes from the server
        }
    }

    @Test
    fun forgotPasswordOpensItsScreen() {
        server = startBackend(null)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The forgot-password link starts its screen at once, without a request.
        activity.findViewById<android.view.View>(R.id.forgot_password_text).performClick()
        assertEquals(ForgotPasswordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
