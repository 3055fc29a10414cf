/*
 * Checks the followers and following list screen, built through UserListActivity.newIntent with
 * alice's session. It reads the usernames from the rows once loading ends. The tests cover listing
 * and opening a profile from a row, the empty view for an empty list, and the error toast for an
 * id the server cannot resolve.
 */
package com.quaranix.linobotsocial.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserListActivityTest {

    private val server = startBackend("alice")

    @After
    fun stop() = server.stop()

    /**
     * When userIdOf gives null, the literal "nobody" is passed as the id, which the server does
     * not know.
     */
    private fun open(username: String, type: String) = Robolectric.buildActivity(UserListActivity::class.java,
        UserListActivity.newIntent(RuntimeEnvironment.getApplication(), server.userIdOf(username) ?: "nobody", type, "Liste")).setup().get()

    private fun names(activity: UserListActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewUsers)
        // loadingView turning GONE marks the end of the load, whether it succeeded or failed. A
        // missing adapter counts as zero rows.
        waitUntil { activity.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        return (0 until (list.adapter?.itemCount ?: 0)).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvUsername).text.toString()
        }
    }

    @Test
    fun followersAndFollowingAreListedAndARowOpensTheProfile() {
        val followers = open("alice", UserListActivity.TYPE_FOLLOWERS)
        // Sorting makes the check independent of server order; the usernames are shown with an @
        // prefix.
        assertEquals(listOf("@bob", "@carol"), names(followers).sorted())
        assertEquals("Liste", followers.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Row 0 may be either follower, so the started profile's USER_ID is checked against both
        // ids.
        followers.findViewById<RecyclerView>(R.id.recyclerViewUsers).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val profile = shadowOf(followers).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        assertTrue(profile.getStringExtra("USER_ID") in listOf(server.userIdOf("bob"), server.userIdOf("carol")))

        assertEquals(listOf("@bob", "@lino"), names(open("alice", UserListActivity.TYPE_FOLLOWING)).sorted())
    }

    @Test
    fun anEmptyListShowsTheEmptyViewAndAnUnknownUserAnError() {
        // lino follows no one here, so the list is empty and emptyView is shown.
        val empty = open("lino", UserListActivity.TYPE_FOLLOWING)
        assertEquals(emptyList<String>(), names(empty))
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)

        val unknown = open("nobody", UserListActivity.TYPE_FOLLOWERS)
        // names() is called only to wait for the load to end. On failure the toast appears and
        // emptyView stays hidden, which tells an error apart from an empty list.
        names(unknown)
        assertEquals("Erreur de chargement", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.emptyView).visibility)
    }
}
