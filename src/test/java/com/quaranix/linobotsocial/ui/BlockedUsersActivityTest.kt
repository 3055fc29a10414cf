/*
 * Drives BlockedUsersActivity after alice has blocked bob and carol through ApiRepository. Each
 * unblock tap must shrink the list, show a toast with the user's display name and remove the block
 * on the server. When the last block goes, the empty view shows.
 */
package com.quaranix.linobotsocial.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.repository.ApiRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlockedUsersActivityTest {

    private val server = startBackend("alice")
    /**
     * Used directly to set up blocks and to read server state, independently of the screen.
     */
    private val repo = ApiRepository()

    @After
    fun stop() = server.stop()

    @Test
    fun blockedUsersAreListedAndUnblockedUntilTheListIsEmpty() {
        val token = server.tokenFor("alice")
        // toggleBlock is called once per user, so both start blocked.
        runBlocking { listOf("bob", "carol").forEach { repo.toggleBlock(server.userIdOf(it), token) } }
        val activity = Robolectric.buildActivity(BlockedUsersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewBlocked)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        waitUntil { list.adapter?.itemCount == 2 }

        // The row order is not assumed; the first row's @username is read to know which user is
        // unblocked.
        val first = row(0).findViewById<TextView>(R.id.username).text.toString().removePrefix("@")
        row(0).findViewById<View>(R.id.btnUnblock).performClick()
        waitUntil { list.adapter?.itemCount == 1 }
        // The toast uses the display name of whichever user was in the first row.
        assertEquals("${if (first == "bob") "Bob Durand" else "Carol Petit"} débloqué", ShadowToast.getTextOfLatestToast())
        val left = runBlocking { repo.getBlockedUsers(token).getOrThrow().map { it.username } }
        // The user who was not unblocked must be the only block left.
        assertEquals(listOf("bob", "carol") - first, left)

        row(0).findViewById<View>(R.id.btnUnblock).performClick()
        // The empty list is diffed off the main thread, so the last row may go after the empty view shows.
        waitUntil { activity.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE && list.adapter?.itemCount == 0 }
        assertEquals(0, runBlocking { repo.getBlockedUsers(token).getOrThrow().size })
    }
}
