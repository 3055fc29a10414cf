/*
 * Tests `GroupDetailsActivity`, opened for a group id passed as the "groupId" extra. Each member
 * row shows a status and the buttons the signed-in user may use. `act` clicks one of these
 * buttons, confirms the dialog and waits for the list to reload. `search` opens the add-member
 * dialog and returns its results. After each step the test compares the screen with the group as
 * the server holds it, read through `getGroupDetails`. `open` must run before `row` because it
 * sets `list`.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.ui.adapter.UserSearchAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupDetailsActivityTest {

    private val server: BackendServer = startBackend("alice")
    /**
     * Set by `open`; every row lookup reads it.
     */
    private lateinit var list: RecyclerView

    @After
    fun stop() = server.stop()

    private fun open(group: String): GroupDetailsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity::class.java).putExtra("groupId", group)
        return Robolectric.buildActivity(GroupDetailsActivity::class.java, intent).setup().get().also {
            list = it.findViewById(R.id.rvMembers)
        }
    }

    /**
     * Binds every position with `rowAt` so off-screen rows are searched too, and takes the first
     * row whose name matches. It throws when no row matches.
     */
    private fun row(name: String) = (0 until list.adapter!!.itemCount).map { rowAt(list, it) }
        .first { it.findViewById<TextView>(R.id.tvMemberName).text.toString() == name }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    /** Clicks [button] on [name]'s row, confirms, and waits for the reloaded list to satisfy [done]. */
    private fun act(name: String, button: Int, done: () -> Boolean) {
        row(name).findViewById<View>(button).performClick()
        clickDialogButton()
        waitUntil(done)
    }

    /**
     * Reads the group as `asUser`, which is alice by default. Once alice has left, the test must
     * pass a user who is still a member.
     */
    private fun group(id: String, asUser: String = "alice") = server.asUser(asUser) { getGroupDetails(it, id) }

    /** Opens the add-member dialog, searches "o" and returns the results' adapter. */
    private fun search(activity: GroupDetailsActivity): Pair<RecyclerView, UserSearchAdapter> {
        activity.findViewById<View>(R.id.btnAddMember).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etSearchUser).setText("o")
        val results = dialog.findViewById<RecyclerView>(R.id.rvSearchUsers)
        val adapter = results.adapter as UserSearchAdapter
        // The results arrive in the background; waits for at least one.
        waitUntil { adapter.itemCount > 0 }
        return results to adapter
    }

    @Test
    fun anAdminAddsPromotesDemotesKicksThenLeaves() {
        // Alice creates the group with bob, so she is its admin and he is a plain member.
        val id = server.asUser("alice") { createGroup(it, "Amis", listOf(server.userIdOf("bob"))) }
        val activity = open(id)
        waitUntil { list.adapter?.itemCount == 2 }
        // On her own row the admin can leave but cannot kick herself.
        row("Alice Martin").let { assertTrue(it.status() == "Admin" && it.shown(R.id.btnLeave) && !it.shown(R.id.btnKick)) }
        row("Bob Durand").let { assertTrue(it.status() == "Membre" && it.shown(R.id.btnPromote) && it.shown(R.id.btnKick)) }

        val (results, adapter) = search(activity)
        // The results also come in a fixed order, which puts carol at index 2.
        assertEquals(listOf("lino", "admin", "carol"), adapter.currentList.map { it.username }) // members left out
        // Tapping a result adds that user; the list then grows from 2 to 3.
        rowAt(results, 2).performClick()
        waitUntil { list.adapter?.itemCount == 3 }
        assertTrue(server.userIdOf("carol") in group(id).members)
        // The dialog closes once the member has been added.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The demote button shows up only after the promotion has been saved and the list
        // reloaded.
        act("Bob Durand", R.id.btnPromote) { row("Bob Durand").shown(R.id.btnDemote) }
        assertEquals(listOf("alice", "bob").map(server::userIdOf), group(id).admins)
        act("Bob Durand", R.id.btnDemote) { row("Bob Durand").status() == "Membre" }
        assertEquals(listOf(server.userIdOf("alice")), group(id).admins)
        act("Carol Petit", R.id.btnKick) { list.adapter?.itemCount == 2 }
        assertFalse(server.userIdOf("carol") in group(id).members)
        // Leaving finishes the activity, and bob stays behind as the only member.
        act("Alice Martin", R.id.btnLeave) { activity.isFinishing }
        assertEquals(listOf(server.userIdOf("bob")), group(id, "bob").members)
    }

    @Test
    fun aPlainMemberGetsNoAdminButtonsAndTheServerRefusesHisAdd() {
        // Bob creates the group, so alice is only a member of it.
        val id = server.asUser("bob") { createGroup(it, "Club", listOf("alice", "carol").map(server::userIdOf)) }
        val activity = open(id)
        waitUntil { list.adapter?.itemCount == 3 }
        for (name in listOf("Bob Durand", "Carol Petit")) {
            val other = row(name)
            // No admin buttons appear on other members' rows, and no leave button either.
            assertFalse(listOf(R.id.btnPromote, R.id.btnDemote, R.id.btnKick, R.id.btnLeave).any { other.shown(it) })
        }
        // Alice's own row still offers leave.
        assertTrue(row("Alice Martin").shown(R.id.btnLeave))

        val (results, _) = search(activity)
        // The dialog still lets her try to add the first result; the server refuses the change.
        rowAt(results, 0).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Action réservée aux admins du groupe" }
        // After the refusal the dialog stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Still the three members from creation.
        assertEquals(3, group(id).members.size)
    }
}
