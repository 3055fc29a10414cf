/*
 * Exercises the post detail screen opened with a POST_ID extra, using alice's session, with p2
 * expected to be alice's own post. The main test renders the post and a seeded comment, sends a
 * comment, likes the post and a comment, shares, and deletes, and checks each step in the views
 * and on the server. Server reads use another user's token. The second test shows that a missing
 * or unknown id closes the screen.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.repository.ApiRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class PostDetailActivityTest {

    private val server = startBackend("alice")
    private val repo = ApiRepository()

    @After
    fun stop() = server.stop()

    @Test
    fun commentLikeLikeACommentThenDeleteOwnPost() {
        // bob's comment exists before the activity is built, so the first load shows exactly one
        // comment.
        runBlocking { repo.addComment("p2", server.tokenFor("bob"), "Joli !") }
        val intent = Intent(RuntimeEnvironment.getApplication(), PostDetailActivity::class.java).putExtra("POST_ID", "p2")
        val activity = Robolectric.buildActivity(PostDetailActivity::class.java, intent).setup().get()
        val post = activity.findViewById<View>(R.id.post_item)
        val comments = activity.findViewById<RecyclerView>(R.id.comments_recycler_view)
        fun row(i: Int) = comments.findViewHolderForAdapterPosition(i)!!.itemView
        fun TextView.str() = text.toString()
        waitUntil { comments.adapter?.itemCount == 1 }
        assertEquals("Premier post de la journée", post.findViewById<TextView>(R.id.post_content).str())
        assertEquals("Joli !", row(0).findViewById<TextView>(R.id.comment_content).str())

        activity.findViewById<EditText>(R.id.comment_input).setText("Merci")
        activity.findViewById<View>(R.id.send_button).performClick()
        // A second row means the sent comment was added; the post's comment count must follow it
        // to 2.
        waitUntil { comments.adapter?.itemCount == 2 }
        assertEquals("2", post.findViewById<TextView>(R.id.comment_count).str())

        post.findViewById<View>(R.id.like_button).performClick()
        waitUntil { post.findViewById<TextView>(R.id.like_count).str() == "1" }
        // Row 0 is bob's seeded comment, which the server check below confirms through
        // onServer[0].likesCount.
        row(0).findViewById<View>(R.id.like_button).performClick()
        waitUntil { row(0).findViewById<TextView>(R.id.like_count).str() == "1" }

        // carol's token is a third user's, so the reads reflect the stored counts rather than
        // anything tied to alice's session.
        val token = server.tokenFor("carol")
        runBlocking {
            val onServer = repo.getComments(token, "p2").getOrThrow()
            // Comments come back oldest first: the seeded one, then the one sent from the screen.
            assertEquals(listOf("Joli !", "Merci"), onServer.map { it.content })
            assertEquals(1, onServer[0].likesCount)
            assertEquals(1, repo.getPosts(token).getOrThrow().first { it.id == "p2" }.likesCount)
        }

        // Sharing is expected to start a chooser. The wrapped send intent sits under EXTRA_INTENT,
        // and its text is the author's display name, a colon, a blank line and the post content.
        post.findViewById<View>(R.id.share_button).performClick()
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Alice Martin:\n\nPremier post de la journée", shared.getStringExtra(Intent.EXTRA_TEXT))

        // Deletion goes through the post's overflow popup and then a confirmation dialog;
        // afterwards the screen finishes and p2 must be gone from the feed.
        post.findViewById<View>(R.id.more_options).performClick()
        clickPopupItem("Supprimer")
        clickDialogButton()
        waitUntil { activity.isFinishing }
        assertFalse(runBlocking { repo.getPosts(token).getOrThrow().any { it.id == "p2" } })
    }

    @Test
    fun noIdOrAnUnknownPostClosesTheScreen() {
        fun open(id: String?) = Robolectric.buildActivity(PostDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PostDetailActivity::class.java).putExtra("POST_ID", id)).setup().get()
        // With a null id the activity is already finishing after setup(), so no wait is needed.
        // "p9" is unknown to the server, so that screen finishes only after the lookup fails,
        // hence the wait and the toast check.
        assertTrue(open(null).isFinishing)
        val unknown = open("p9")
        waitUntil { unknown.isFinishing }
        assertEquals("Post non trouvé", ShadowToast.getTextOfLatestToast())
    }
}
