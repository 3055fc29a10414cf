package com.quaranix.linobotsocial.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.quaranix.linobotsocial.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val server: BackendServer = startBackend("alice")
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    private fun chat(conversationId: String, name: String, isGroup: Boolean = false): ChatActivity {
        // Groups have no single recipient, so the recipient id is empty.
        val recipient = if (isGroup) "" else server.userIdOf(name)
        val intent = ChatActivity.newIntent(app, conversationId, name, recipient, isGroup)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    private fun ChatActivity.list() = findViewById<RecyclerView>(R.id.recyclerViewMessages)

    private fun ChatActivity.send(text: String) {
        // The text is typed, then the send button is tapped, as a user would.
        findViewById<EditText>(R.id.inputMessage).setText(text)
        findViewById<View>(R.id.btnSend).performClick()
    }

    @Test
    fun aChatPollsMarksReadSendsTextAndAnImageAndStartsACall() {
        // dm returns the conversation id of the message bob sends to alice.
        val conv = server.dm("bob", "alice", "Salut Alice")
        val activity = chat(conv, "bob")
        val list = activity.list()
        // The message must both show and be marked read on the server.
        waitUntil { list.adapter?.itemCount == 1 && server.messagesOf("bob", conv)[0].isRead }

        server.dm("bob", "alice", "Tu es là ?")
        // Five seconds of looper time let the next poll fetch the second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { list.adapter?.itemCount == 2 }

        activity.send("Coucou Bob")
        waitUntil { list.adapter?.itemCount == 3 }
        val sent = server.messagesOf("bob", conv).last()
        assertEquals("Coucou Bob" to server.userIdOf("alice"), sent.content to sent.senderId)
        assertFalse(sent.isRead) // only received messages are marked read
        assertEquals("", activity.findViewById<EditText>(R.id.inputMessage).text.toString())

        // Raw bytes written as the picked file; the uploaded file must come back byte for byte.
        val bytes = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        activity.findViewById<View>(R.id.btnAttach).performClick()
        // The attach button starts a picker for a result; the test answers it with the file's URI.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val preview = activity.findViewById<View>(R.id.imagePreviewContainer)
        assertEquals(View.VISIBLE, preview.visibility)
        // Empty text still sends when an image is pending, and the preview is hidden afterwards.
        activity.send("")
        waitUntil { list.adapter?.itemCount == 4 }
        // The stored imageUrl is fetched over HTTP and compared with the original bytes.
        assertArrayEquals(bytes, URL(server.messagesOf("bob", conv).last().imageUrl).readBytes())
        assertEquals(View.GONE, preview.visibility)
        assertEquals(View.VISIBLE, rowAt(list, 3).findViewById<View>(R.id.ivMessageImage).visibility)

        activity.findViewById<View>(R.id.btnCall).performClick()
        // The call screen gets bob's id and username as extras.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(CallActivity::class.java.name, it.component?.className)
            assertEquals(server.userIdOf("bob"), it.getStringExtra("user_id"))
            assertEquals("bob", it.getStringExtra("username"))
        }
    }

    @Test
    fun aNewChatTakesTheConversationOfItsFirstSendAndRefusedSendsKeepTheText() {
        // An empty conversation id opens a chat that has no conversation yet.
        val activity = chat("", "lino")
        val list = activity.list()
        // Whitespace-only text is not sent; only the next message reaches the server.
        activity.send("   ")
        activity.send("Bonjour Lino")
        waitUntil { list.adapter?.itemCount == 1 }
        // The first send created alice's only conversation, and that conversation holds just that
        // message.
        val conv = server.conversationsOf("alice").single().id
        assertEquals(listOf("Bonjour Lino"), server.messagesOf("lino", conv).map { it.content })

        // lino blocks alice, so the next send is refused.
        server.asUser("lino") { toggleBlock(server.userIdOf("alice"), it) }
        activity.send("Encore moi")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Erreur lors de l'envoi du message" }
        // The refused text stays in the input and the send button is enabled again.
        assertEquals("Encore moi", activity.findViewById<EditText>(R.id.inputMessage).text.toString())
        assertTrue(activity.findViewById<View>(R.id.btnSend).isEnabled)
    }

    @Test
    fun aGroupChatShowsSendsAndOpensItsSettings() {
        // alice creates the group with bob, and bob's message is there before the screen opens.
        val group = server.asUser("alice") { createGroup(it, "Amis", listOf(server.userIdOf("bob"))) }
        server.asUser("bob") { sendGroupMessage(it, group, "Salut le groupe", null) }
        val activity = chat(group, "Amis", isGroup = true)
        val list = activity.list()
        waitUntil { list.adapter?.itemCount == 1 }

        activity.send("Bonjour à tous")
        waitUntil { list.adapter?.itemCount == 2 }
        // Read back as bob to show that another member sees alice's message.
        val last = server.asUser("bob") { getGroupMessages(it, group) }.last()
        assertEquals("Bonjour à tous" to server.userIdOf("alice"), last.content to last.senderId)

        // The settings button is shown for a group chat and opens GroupDetailsActivity with the
        // group id.
        val settings = activity.findViewById<View>(R.id.btnGroupSettings)
        assertEquals(View.VISIBLE, settings.visibility)
        settings.performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(GroupDetailsActivity::class.java.name, it.component?.className)
            assertEquals(group, it.getStringExtra("groupId"))
        }
    }

    @Test
    fun aGroupLeftShowsTheServersRefusalOnLoadAndOnSend() {
        val group = server.asUser("alice") { createGroup(it, "Amis", listOf(server.userIdOf("bob"))) }
        // alice leaves before opening the chat, so both the load and the send are refused.
        server.asUser("alice") { leaveGroup(it, group) }
        val activity = chat(group, "Amis", isGroup = true)
        // On load the server's text follows a prefix; on send it shows alone.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Erreur de chargement des messages: Vous n'êtes pas membre de ce groupe" }
        activity.send("Toujours là ?")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Vous n'êtes pas membre de ce groupe" }
        // The refused send stored nothing in the group.
        assertTrue(server.asUser("bob") { getGroupMessages(it, group) }.isEmpty())
    }
}
