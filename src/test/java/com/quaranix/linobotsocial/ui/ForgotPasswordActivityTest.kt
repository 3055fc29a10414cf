/*
 * Tests the password reset flow of `ForgotPasswordActivity`, with no one signed in. Sending an
 * email asks the server for a code and reveals `resetSection`. The test reads the issued code from
 * the server with `resetCodeFor`, then submits it with a new password and checks that only the new
 * password logs in. Bad input is refused in two ways: field errors on the `TextInputLayout`s when
 * the activity checks it locally, and error toasts when the server rejects it.
 */
package com.quaranix.linobotsocial.ui

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.repository.ApiRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {

    private val server = startBackend(null)
    private val activity by lazy { Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get() }

    @After
    fun stop() = server.stop()

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun error(id: Int) = activity.findViewById<TextInputLayout>(id).error

    private fun sendCode(email: String) {
        type(R.id.emailInput, email)
        click(R.id.sendCodeButton)
        // Waits until the loading overlay is hidden again, which the flow does after both success
        // and failure.
        waitUntil { activity.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
    }

    @Test
    fun theEmailedCodeSetsANewPasswordThatLogsIn() {
        sendCode("bob@linobot.test")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.resetSection).visibility)
        // The code comes from the server, as if it had been read from the email.
        type(R.id.codeInput, server.resetCodeFor("bob@linobot.test"))
        type(R.id.newPasswordInput, "nouveau1")
        click(R.id.resetButton)
        waitUntil { activity.isFinishing }
        assertEquals("Mot de passe modifié !", ShadowToast.getTextOfLatestToast())
        runBlocking {
            assertTrue(ApiRepository().login("bob", "nouveau1").isSuccess)
            // The old password stops working once the reset succeeds.
            assertTrue(ApiRepository().login("bob", "bob123").isFailure)
        }
    }

    @Test
    fun emptyEmailShortCodeShortPasswordUnknownEmailAndWrongCodeAreRefused() {
        sendCode("")
        // An empty email is refused on the field and no reset section appears.
        assertNotNull(error(R.id.emailLayout))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resetSection).visibility)

        sendCode("nobody@linobot.test")
        assertEquals("Erreur: Aucun compte avec cet email", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resetSection).visibility)
        // A server refusal shows as a toast, and the field error from the previous attempt is
        // cleared.
        assertNull(error(R.id.emailLayout))

        sendCode("bob@linobot.test")
        val code = server.resetCodeFor("bob@linobot.test")
        // One digit short: refused on the code field before any request is sent.
        type(R.id.codeInput, code.drop(1))
        type(R.id.newPasswordInput, "nouveau1")
        click(R.id.resetButton)
        assertNotNull(error(R.id.codeLayout))

        type(R.id.codeInput, code)
        // The password is refused as too short even though the surrounding spaces make its raw
        // length seven.
        type(R.id.newPasswordInput, " 12345 ")
        click(R.id.resetButton)
        assertNotNull(error(R.id.newPasswordLayout))

        // Picks a six-digit code that is sure to differ from the one issued.
        type(R.id.codeInput, if (code == "000000") "111111" else "000000")
        type(R.id.newPasswordInput, "nouveau1")
        click(R.id.resetButton)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Erreur: Code invalide ou expiré" }
        assertFalse(activity.isFinishing)
        // A wrong code leaves the issued code in place on the server.
        assertEquals(code, server.resetCodeFor("bob@linobot.test"))
    }
}
