/*
 * Covers the profile screen, opened by USER_ID, both for one's own account and for another user.
 * It checks the views, the activities the screen launches and the resulting server state. Each
 * test picks its session user by calling startBackend itself, which is why server is lateinit and
 * repo is lazy: the repository is first built inside a test, after startBackend has run. The
 * ProfileActivity extensions read text, visibility and launched intents so the tests stay short.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.repository.ApiRepository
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    private lateinit var server: backend.BackendServer
    private val repo by lazy { ApiRepository() }

    @After
    fun stop() = server.stop()

    private fun open(username: String): ProfileActivity {
        // The profile shown is chosen by the user id the server gives for that username.
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("USER_ID", server.userIdOf(username))
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ProfileActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ProfileActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * nextStartedActivity removes the intent it returns, so successive calls see successive
     * launches, and it gives null once nothing is left.
     */
    private fun ProfileActivity.started() = shadowOf(this).nextStartedActivity
    /**
     * Passes only when the note replaces the posts: the note text matches, its container is
     * visible and the list is gone.
     */
    private fun ProfileActivity.assertNoteWithoutPosts(note: String) {
        assertEquals(note, text(R.id.empty_posts_text))
        assertTrue(shown(R.id.empty_posts))
        assertEquals(View.GONE, findViewById<View>(R.id.posts_recycler_view).visibility)
    }

    @Test
    fun ownProfileEditsNameOpensListsAndPanelsAndLogsOut() {
        server = startBackend("lino")
        val session = SessionManager(RuntimeEnvironment.getApplication())
        // Overwrites the plain session from startBackend with one flagged isFounder = true; the
        // next test shows admin_button hidden without that flag.
        runBlocking { session.saveSession(server.tokenFor("lino"), server.userIdOf("lino"), "lino", isFounder = true) }
        val profile = open("lino")
        // The single post appearing marks the end of the profile load, so the texts and counts
        // read below are final.
        waitUntil { profile.findViewById<RecyclerView>(R.id.posts_recycler_view).adapter?.itemCount == 1 }
        assertEquals("Lino", profile.text(R.id.display_name))
        assertEquals("1", profile.text(R.id.followers_count))

        assertTrue(profile.shown(R.id.admin_button))
        profile.click(R.id.admin_button)
        // These launches are checked right after each click, unlike the message button further on,
        // whose launch is awaited.
        assertEquals(AdminActivity::class.java.name, profile.started().component?.className)
        profile.click(R.id.followers_layout)
        assertEquals("followers", profile.started().getStringExtra("type"))
        profile.click(R.id.following_layout)
        val following = profile.started()
        assertEquals(UserListActivity::class.java.name, following.component?.className)
        // The following list receives the type string and the profile's own user id.
        assertEquals("following" to server.userIdOf("lino"), following.getStringExtra("type") to following.getStringExtra("user_id"))
        profile.click(R.id.settings_button)
        // The blocked-users entry sits in the settings popup, not on the screen itself.
        clickPopupItem("Utilisateurs bloqués")
        assertEquals(BlockedUsersActivity::class.java.name, profile.started().component?.className)

        // On one's own profile action_button opens the name editor; on another user's profile the
        // same button follows, unfollows or unblocks.
        profile.click(R.id.action_button)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.edit_display_name)
        // A single space counts as blank: the field must show an error and the dialog must stay
        // open, so the positive button does not close it on invalid input.
        name.setText(" ")
        clickDialogButton()
        assertNotNull(name.error)
        assertTrue(dialog.isShowing)
        name.setText("Lino B")
        clickDialogButton()
        waitUntil { profile.text(R.id.display_name) == "Lino B" }
        // The new name must be stored on the server, not only shown.
        assertEquals("Lino B", runBlocking { repo.getUserById(server.userIdOf("lino")).getOrThrow().displayName })

        // Logout must finish the profile and start LoginActivity with FLAG_ACTIVITY_CLEAR_TASK. It
        // must also leave SessionManager with an empty token and a logged-out state.
        profile.click(R.id.logout_button)
        waitUntil { profile.isFinishing }
        val login = profile.started()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("" to false, runBlocking { session.getTokenSync() to session.isLoggedInSync() })
    }

    @Test
    fun aPlainUsersOwnProfileHasNoAdminButton() {
        // carol's session from startBackend has no founder flag. Waiting for logout_button shows
        // the own-profile layout is in place before admin_button is checked.
        server = startBackend("carol")
        val profile = open("carol")
        waitUntil { profile.shown(R.id.logout_button) }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.admin_button).visibility)
    }

    @Test
    fun followUnfollowAndMessageAnotherUser() {
        server = startBackend("alice")
        val profile = open("carol")
        // alice does not follow carol at the start. The button text tracks the follow state, and
        // followers_count goes from 0 to 1 and back, matching isFollowedByYou on the server.
        waitUntil { profile.text(R.id.action_button) == "Suivre" }
        profile.click(R.id.action_button)
        waitUntil { profile.text(R.id.action_button) == "Ne plus suivre" }
        assertEquals("1", profile.text(R.id.followers_count))
        assertTrue(runBlocking { repo.getUserById(server.userIdOf("carol")).getOrThrow().isFollowedByYou })
        profile.click(R.id.action_button)
        waitUntil { profile.text(R.id.action_button) == "Suivre" }
        assertEquals("0", profile.text(R.id.followers_count))
        assertTrue(!runBlocking { repo.getUserById(server.userIdOf("carol")).getOrThrow().isFollowedByYou })

        profile.click(R.id.message_button)
        // peek leaves the intent in place, so started() can still read it.
        waitUntil { shadowOf(profile).peekNextStartedActivity() != null }
        val chat = profile.started()
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(server.userIdOf("carol"), chat.getStringExtra("recipient_id"))
    }

    @Test
    fun blockUnblockRefusedMessageAndTheBlockedByView() {
        server = startBackend("alice")
        // carol gets one post so the list is known to be filled before any block.
        runBlocking { repo.createPost(server.tokenFor("carol"), "Post de carol", null) }
        val profile = open("carol")
        waitUntil { profile.findViewById<RecyclerView>(R.id.posts_recycler_view).adapter?.itemCount == 1 }
        // The block is set on the server behind the screen's back. message_button is still
        // visible, yet the click must be refused with a toast and start nothing.
        runBlocking { repo.toggleBlock(server.userIdOf("carol"), server.tokenFor("alice")) }
        profile.click(R.id.message_button)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Débloquez l'utilisateur pour envoyer un message" }
        assertNull(shadowOf(profile).peekNextStartedActivity())
        // Undoing it restores the starting state before blocking through the screen.
        runBlocking { repo.toggleBlock(server.userIdOf("carol"), server.tokenFor("alice")) }

        profile.click(R.id.settings_button)
        // Blocking from the settings popup and confirming turns action_button into the unblock
        // button. It also hides message_button and replaces the posts with the blocked note. The
        // loading overlay going away marks the end of the reload.
        clickPopupItem("Bloquer")
        clickDialogButton()
        waitUntil { profile.text(R.id.action_button) == "Débloquer" && !profile.shown(R.id.loading_overlay) }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.message_button).visibility)
        profile.assertNoteWithoutPosts("Vous avez bloqué cet utilisateur")
        assertEquals(listOf("carol"), runBlocking { repo.getBlockedUsers(server.tokenFor("alice")).getOrThrow().map { it.username } })

        profile.click(R.id.action_button)
        // Unblocking asks for confirmation too; after it the button returns to the follow label
        // and the server's blocked list is empty.
        clickDialogButton()
        waitUntil { profile.text(R.id.action_button) == "Suivre" }
        assertTrue(runBlocking { repo.getBlockedUsers(server.tokenFor("alice")).getOrThrow().isEmpty() })

        // Now carol blocks alice. A freshly opened profile shows the blocked-by note and no action
        // button at all.
        runBlocking { repo.toggleBlock(server.userIdOf("alice"), server.tokenFor("carol")) }
        val blockedBy = open("carol")
        waitUntil { !blockedBy.shown(R.id.loading_overlay) }
        blockedBy.assertNoteWithoutPosts("Vous avez été bloqué par cet utilisateur")
        assertEquals(View.GONE, blockedBy.findViewById<View>(R.id.action_button).visibility)
    }
}
