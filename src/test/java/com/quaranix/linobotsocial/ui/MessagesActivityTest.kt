/*
 * Tests `MessagesActivity`. It lists the user's groups before the direct conversations, and a tap
 * opens `ChatActivity` with extras that tell the two kinds apart. A long press on a group asks for
 * confirmation, and the group is deleted only when the user created it. The create-group screen is
 * started for a result, and the list reloads only when that result is RESULT_OK. The server state
 * is set up with `dm`, `asUser` and `createGroup` before the screen opens.
 */
package com.quaranix.linobotsocial.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.quaranix.linobotsocial.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagesActivityTest {

    private val server: BackendServer = startBackend("alice")

    @After
    fun stop() = server.stop()

    private fun open(): Pair<MessagesActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        return activity to activity.findViewById(R.id.recyclerViewConversations)
    }

    /**
     * Reads only rows the list has laid out; both rows used here are on screen.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun groupsAndConversationsAreListedOpenedAndAGroupIsDeletedByALongPress() {
        // Bob writes to alice, which creates a conversation alice has not read.
        val convId = server.dm("bob", "alice", "Salut Alice")
        val groupId = server.asUser("alice") { createGroup(it, "Amis", listOf(server.userIdOf("bob"))) }
        val (activity, list) = open()
        waitUntil { list.adapter?.itemCount == 2 }

        // The group comes first, ahead of the direct conversation.
        assertEquals("Amis", row(list, 0).findViewById<TextView>(R.id.tvUsername).text.toString())
        val conv = row(list, 1)
        assertEquals("Bob Durand", conv.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals("Salut Alice", conv.findViewById<TextView>(R.id.tvLastMessage).text.toString())
        // The badge counts bob's one unread message.
        assertEquals("1", conv.findViewById<TextView>(R.id.tvUnreadBadge).text.toString())

        val shadow = shadowOf(activity)
        conv.performClick()
        shadow.nextStartedActivity.let {
            assertEquals(ChatActivity::class.java.name, it.component?.className)
            assertEquals(convId, it.getStringExtra("conversation_id"))
            assertEquals(server.userIdOf("bob"), it.getStringExtra("recipient_id"))
            assertEquals("bob", it.getStringExtra("recipient_username"))
            // A direct conversation is opened with `is_group` false and the other user's id and
            // username.
            assertFalse(it.getBooleanExtra("is_group", true))
        }
        row(list, 0).performClick()
        shadow.nextStartedActivity.let {
            assertEquals(groupId, it.getStringExtra("conversation_id"))
            assertTrue(it.getBooleanExtra("is_group", false))
        }
        activity.findViewById<View>(R.id.btnCreateGroup).performClick()
        // Started for a result, so the list can react when a group is created.
        assertEquals(CreateGroupActivity::class.java.name, shadow.nextStartedActivityForResult.intent.component?.className)

        assertFalse(conv.performLongClick()) // a conversation has no long-press action
        assertTrue(row(list, 0).performLongClick())
        // Confirms the deletion; the group disappears from the list and from the server.
        clickDialogButton()
        waitUntil { list.adapter?.itemCount == 1 }
        assertTrue(server.asUser("alice") { getMyGroups(it) }.isEmpty())
    }

    @Test
    fun theListReloadsOnlyWhenAGroupWasCreatedAndOnlyTheCreatorDeletesIt() {
        val (activity, list) = open()
        val empty = activity.findViewById<View>(R.id.emptyView)
        // With no conversations, the empty view is shown and the list is hidden.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)

        // A group appears on the server after the list has loaded; the screen doesn't show it yet.
        server.asUser("bob") { createGroup(it, "Club de Bob", listOf(server.userIdOf("alice"))) }
        activity.findViewById<View>(R.id.btnCreateGroup).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled result leaves the list as it was, so the empty view stays.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        waitUntil { true }
        assertEquals(View.VISIBLE, empty.visibility)
        // RESULT_OK reloads the list, which now shows bob's group.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        waitUntil { list.visibility == View.VISIBLE && list.adapter?.itemCount == 1 }

        // Alice isn't the creator, so the server refuses the deletion after she confirms.
        row(list, 0).performLongClick()
        clickDialogButton()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Seul le créateur peut supprimer le groupe" }
        // The group is still there for bob.
        assertEquals(1, server.asUser("bob") { getMyGroups(it) }.size)
    }
}
