/*
 * Drives the notifications screen under Robolectric against a freshly started backend whose saved
 * session is alice's. Follow and like events are created on the server through ApiRepository with
 * other users' tokens, either before the activity is built or between loads. Every check waits
 * through waitUntil, because loading and diffing finish off the main thread and only show up once
 * the main looper runs. Each test stops its own server afterwards.
 */
package com.quaranix.linobotsocial.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.repository.ApiRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {

    /**
     * Built per test instance, and JUnit makes a new instance for each test method, so every test
     * gets its own server and stored session; stop() ends it.
     */
    private val server = startBackend("alice")
    private val repo = ApiRepository()

    @After
    fun stop() = server.stop()

    @Test
    fun aFollowAndALikeAreListedRefreshedAndMarkedRead() {
        // lino follows alice before the activity is built, so the first load already holds exactly
        // one notification.
        runBlocking { repo.toggleFollow(server.userIdOf("alice"), server.tokenFor("lino")) }
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.notifications_recycler_view)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The !! fails the test with a NullPointerException if no holder is laid out at that
        // position, so row() is only used after a waitUntil has seen the rows.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        // Waiting for both the item count and the end of the refresh indicator means the first
        // load has finished, not merely started.
        waitUntil { list.adapter?.itemCount == 1 && !swipe.isRefreshing }
        assertEquals("Lino" to "a commencé à vous suivre", text(0, R.id.display_name) to text(0, R.id.content))
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.unread_indicator).visibility)

        // bob likes p2, expected to be alice's post, adding a second notification that should sort
        // first as the newest.
        runBlocking { repo.toggleLikePost("p2", server.tokenFor("bob")) }
        // The listener set on the SwipeRefreshLayout is read from its private mListener field by
        // reflection and called directly. This runs the same refresh a pull gesture would, with no
        // touch events. If that field were missing, getDeclaredField would throw
        // NoSuchFieldException.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        waitUntil { list.adapter?.itemCount == 2 && !swipe.isRefreshing }
        assertEquals("Bob Durand" to "a aimé votre publication", text(0, R.id.display_name) to text(0, R.id.content))

        activity.findViewById<View>(R.id.mark_read_button).performClick()
        // The reloaded list is diffed off the main thread, so the rows are waited for too.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Tout marqué comme lu" && !swipe.isRefreshing &&
            (0..1).all { row(it).findViewById<View>(R.id.unread_indicator).visibility == View.GONE } }
        // The server state is checked as well: with alice's token, every notification must now
        // have isRead set.
        assertTrue(runBlocking { repo.getNotifications(server.tokenFor("alice")).getOrThrow().all { it.isRead } })
    }

    @Test
    fun withoutASessionTheScreenCloses() {
        // Clears the session that startBackend stored, so the activity starts with no token.
        runBlocking { SessionManager(RuntimeEnvironment.getApplication()).logout() }
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        // Finishing is awaited rather than asserted right after setup(), since it may follow
        // background work.
        waitUntil { activity.isFinishing }
        assertEquals("Erreur authentification", ShadowToast.getTextOfLatestToast())
    }
}
