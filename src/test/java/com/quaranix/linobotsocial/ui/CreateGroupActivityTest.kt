/*
 * Robolectric tests of `CreateGroupActivity` with alice signed in on the backend. Members are
 * picked through the autocomplete field and show up as chips. The group name is checked before
 * anything is sent. Tapping create makes the group on the server, returns RESULT_OK and starts
 * `ChatActivity` for it. JUnit builds a fresh instance for each test, so every test gets its own
 * server and activity, and `stop` shuts the server down.
 */
package com.quaranix.linobotsocial.ui

import android.app.Activity
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import backend.BackendServer
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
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
class CreateGroupActivityTest {

    /**
     * Declared before `activity` because field initializers run in order, so the backend and
     * alice's session exist when `setup()` drives the activity's lifecycle.
     */
    private val server: BackendServer = startBackend("alice")
    private val activity = Robolectric.buildActivity(CreateGroupActivity::class.java).setup().get()
    private val chips = activity.findViewById<ChipGroup>(R.id.chipGroupMembers)

    @After
    fun stop() = server.stop()

    /** Types "b", then "bo" as the suggestions come, and picks Bob from the dropdown. */
    private fun pickBob() {
        val input = activity.findViewById<AutoCompleteTextView>(R.id.inputGroupMembers)
        input.setText("b")
        // Waits until suggestions for "b" have arrived, so the narrower query below starts from a
        // loaded list.
        waitUntil { input.isPopupShowing }
        input.setText("bo")
        // Exactly one suggestion is left for "bo", and the click below relies on it sitting at
        // position 0.
        waitUntil { input.adapter.count == 1 }
        // The listener is called directly, with a `ListView` that holds the same adapter as its
        // parent, so a listener that reads the item through the parent finds Bob.
        input.onItemClickListener.onItemClick(ListView(activity).apply { adapter = input.adapter }, null, 0, 0)
    }

    private fun create(name: String) {
        activity.findViewById<EditText>(R.id.inputGroupName).setText(name)
        activity.findViewById<android.view.View>(R.id.btnCreateGroup).performClick()
    }

    @Test
    fun aGroupIsCreatedWithTheChosenMemberAndItsChatOpens() {
        pickBob()
        assertEquals("Bob Durand (@bob)", (chips.getChildAt(0) as Chip).text.toString())
        create("Amis")
        assertFalse(activity.findViewById<android.view.View>(R.id.btnCreateGroup).isEnabled) // no second group from a second tap
        // Creation finishes in the background; the activity finishes only once it is done.
        waitUntil { activity.isFinishing }

        val group = server.asUser("bob") { getMyGroups(it) }.single()
        assertEquals("Amis", group.name)
        // The creator comes first in the member list, followed by the chosen members in the order
        // they were picked.
        assertEquals(listOf("alice", "bob").map(server::userIdOf), group.members)
        assertEquals(listOf(server.userIdOf("alice")), group.admins)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(ChatActivity::class.java.name, it.component?.className)
            assertEquals(group._id, it.getStringExtra("conversation_id"))
            assertEquals("Amis", it.getStringExtra("recipient_username"))
            assertTrue(it.getBooleanExtra("is_group", false))
        }
    }

    @Test
    fun aMemberIsChosenOnceAClosedChipDropsItAndANameIsRequired() {
        pickBob()
        // Picking the same user a second time must not add a second chip.
        pickBob()
        assertEquals(1, chips.childCount)
        (chips.getChildAt(0) as Chip).performCloseIconClick()
        assertEquals(0, chips.childCount)

        // A name of only spaces counts as empty and shows the toast below.
        create("  ")
        assertEquals("Veuillez entrer un nom de groupe", ShadowToast.getTextOfLatestToast())
        // Nothing reached the server after the refused attempt.
        assertTrue(server.asUser("alice") { getMyGroups(it) }.isEmpty())

        // With every chip removed, the group is created with the creator as its only member.
        create("Solo")
        waitUntil { activity.isFinishing }
        assertEquals(listOf(server.userIdOf("alice")), server.asUser("alice") { getMyGroups(it) }.single().members)
    }
}
