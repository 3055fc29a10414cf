package com.quaranix.linobotsocial.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.ui.adapter.AdminUserAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {

    private val server: BackendServer = startBackend("admin")

    @After
    fun stop() = server.stop()

    @Test
    fun banningAUserShowsInTheListAndAFoundersBanButtonStaysDisabled() {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.users_recycler_view)
        val adapter = list.adapter as AdminUserAdapter
        waitUntil { adapter.itemCount > 0 }

        fun row(username: String) = rowAt(list, adapter.currentList.indexOfFirst { it.username == username })

        assertFalse(row("lino").findViewById<View>(R.id.ban_button).isEnabled)

        row("bob").findViewById<View>(R.id.ban_button).performClick()
        waitUntil { adapter.currentList.first { it.username == "bob" }.isBanned }
        assertEquals(View.VISIBLE, row("bob").findViewById<View>(R.id.banned_badge).visibility)
        assertEquals("1", activity.findViewById<TextView>(R.id.stat_banned).text.lines().first())
    }
}
