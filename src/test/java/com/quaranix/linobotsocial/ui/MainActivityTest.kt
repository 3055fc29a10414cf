/*
 * Tests `MainActivity`. The feed shows the server's posts, and a tap on like updates the count on
 * the row shown on screen. The bottom navigation and the create button start the other screens,
 * while home stays the selected item. Alice is signed in for every test.
 */
package com.quaranix.linobotsocial.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quaranix.linobotsocial.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server: BackendServer = startBackend("alice")

    @After
    fun stop() = server.stop()

    @Test
    fun theFeedShowsTheServersPostsAndALikeChangesTheCount() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.posts_recycler_view)
        // The two posts the backend starts with.
        waitUntil { list.adapter?.itemCount == 2 }

        // Looks the row up again on each call, since the like reloads the list and may rebind or
        // replace the view.
        fun row() = list.findViewHolderForAdapterPosition(0)!!.itemView
        val content = row().findViewById<TextView>(R.id.post_content).text.toString()
        row().findViewById<android.view.View>(R.id.like_button).performClick()
        // The count text must read "1" after the like.
        waitUntil { row().findViewById<TextView>(R.id.like_count).text.toString() == "1" }
        // The liked post is still the first row.
        assertEquals(content, row().findViewById<TextView>(R.id.post_content).text.toString())
    }

    @Test
    fun theButtonsOpenEachScreenAndHomeStaysSelected() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val shadow = shadowOf(activity)

        nav.selectedItemId = R.id.nav_messages
        assertEquals(MessagesActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        nav.selectedItemId = R.id.nav_notifications
        assertEquals(NotificationsActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        nav.selectedItemId = R.id.nav_profile
        val profile = shadow.nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        // The profile screen gets the signed-in user's own id.
        assertEquals(server.userIdOf("alice"), profile.getStringExtra("USER_ID"))
        // Selecting another tab starts that screen but leaves home selected.
        assertEquals(R.id.nav_home, nav.selectedItemId)

        activity.findViewById<android.view.View>(R.id.fab_create_post).performClick()
        assertEquals(CreatePostActivity::class.java.name, shadow.nextStartedActivity.component?.className)
    }
}
