package com.quaranix.linobotsocial.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import coil.request.SuccessResult
import coil.util.CoilUtils
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.ui.adapter.AdminUserAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own server, stopped after it.
     */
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

        // lino's row is looked up first; its ban button must be disabled before any click happens.
        assertFalse(row("lino").findViewById<View>(R.id.ban_button).isEnabled)

        row("bob").findViewById<View>(R.id.ban_button).performClick()
        // The ban returns asynchronously; the test waits for the adapter's copy of bob to show it.
        waitUntil { adapter.currentList.first { it.username == "bob" }.isBanned }
        assertEquals(View.VISIBLE, row("bob").findViewById<View>(R.id.banned_badge).visibility)
        // The stat text may span several lines; only the first line carries the count.
        assertEquals("1", activity.findViewById<TextView>(R.id.stat_banned).text.lines().first())
    }

    @Test
    fun aRecycledRowDropsThePreviousUsersAvatar() {
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "bob.png")
        // An 8 by 8 PNG written to the cache gives bob a real uploadable image.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val avatarUrl = server.asUser("bob") { uploadImage(it, png) }
        // The uploaded image's URL becomes bob's avatar, so his row loads it through Coil.
        server.asUser("bob") { updateProfile(server.userIdOf("bob"), it, "Bob Durand", "", avatarUrl) }
        val list = Robolectric.buildActivity(AdminActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.users_recycler_view)
        val adapter = list.adapter as AdminUserAdapter
        waitUntil { adapter.itemCount > 0 }

        val bob = adapter.currentList.indexOfFirst { it.username == "bob" }
        // Scrolling is needed because findViewHolderForAdapterPosition returns null for rows not
        // laid out.
        list.scrollToPosition(bob)
        waitUntil { list.findViewHolderForAdapterPosition(bob) != null }
        val holder = list.findViewHolderForAdapterPosition(bob) as AdminUserAdapter.UserViewHolder
        val avatar = holder.itemView.findViewById<ImageView>(R.id.avatar)
        // Waits until Coil's last result on this view is a success for bob's URL, so the drawable
        // is his.
        waitUntil { (CoilUtils.result(avatar) as? SuccessResult)?.request?.data == avatarUrl }
        val bobs = avatar.drawable
        // Rebinding the same holder to carol stands in for recycling; the drawable must become a
        // different object (!==) from bob's.
        adapter.bindViewHolder(holder, adapter.currentList.indexOfFirst { it.username == "carol" })
        waitUntil { avatar.drawable !== bobs }
    }
}
