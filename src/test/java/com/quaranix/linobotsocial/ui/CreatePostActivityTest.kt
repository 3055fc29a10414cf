/*
 * Tests publishing from `CreatePostActivity`. The text is limited to 500 characters. A post needs
 * text or an image. A picked image is compressed in the background and sent as a JPEG data URI in
 * `imageUrl`. The image picker is simulated: the test registers bytes for a content URI, captures
 * the `ACTION_GET_CONTENT` request and plays back its result. Posts are checked by reading them
 * back from the server.
 */
package com.quaranix.linobotsocial.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.model.Post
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CreatePostActivityTest {

    private val server = startBackend("alice")
    /**
     * Lazy, so the activity is built only when a test first touches it, after the backend has
     * started.
     */
    private val activity by lazy { Robolectric.buildActivity(CreatePostActivity::class.java).setup().get() }

    @After
    fun stop() = server.stop()

    private fun submit(text: String) {
        activity.findViewById<EditText>(R.id.post_content).setText(text)
        activity.findViewById<View>(R.id.submit_button).performClick()
    }

    /**
     * Fetches again on every call and treats the first post returned as the newest.
     */
    private fun newestPost(): Post = runBlocking { ApiRepository().getPosts(server.tokenFor("alice")).getOrThrow().first() }

    @Test
    fun aTextOf500CharactersIsPublished() {
        // 84 repetitions of the six-character "Salut " give 504 characters; `take(500)` cuts them
        // to exactly the limit.
        submit("Salut ".repeat(84).take(500))
        waitUntil { activity.isFinishing }
        assertEquals("Post publié !", ShadowToast.getTextOfLatestToast())
        assertEquals("Salut ".repeat(84).take(500), newestPost().content)
        assertEquals(server.userIdOf("alice"), newestPost().authorId)
    }

    @Test
    fun emptyAndOverlongTextsAreRefused() {
        val layout = activity.findViewById<TextInputLayout>(R.id.content_layout)
        submit("   ")
        assertEquals("Ajoutez du texte ou une image", layout.error)
        // 501 characters, one over the limit.
        submit("x".repeat(501))
        assertEquals("Maximum 500 caractères", layout.error)
        // The condition is already true, so the wait only lets queued work run before the checks
        // that nothing was published.
        waitUntil { true }
        assertFalse(activity.isFinishing)
        // The count read without a token is still the two posts the backend starts with, so
        // neither refused text was sent.
        assertEquals(2, runBlocking { ApiRepository().getPosts(null).getOrThrow().size })
    }

    /** Picks a 2000x1000 image; its compression starts in the background. */
    private fun pickImage() {
        val uri = Uri.parse("content://photos/1")
        // A 2000x1000 bitmap encoded as PNG; the quality argument has no effect for PNG.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The shadowed content resolver hands these bytes to whoever opens the URI.
        shadowOf(activity.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        activity.findViewById<View>(R.id.add_image_button).performClick()
        // The add button must launch a picker for result; its request is captured so the result
        // can be sent back.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Plays back the picker's result with the URI as data, which starts the compression.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aPickedImageAloneIsPublishedAsAJpegDataUri() {
        pickImage()
        // The toast marks the end of compression.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image prête !" }

        // No text: the image alone is enough to publish.
        submit("")
        waitUntil { activity.isFinishing }
        assertTrue(newestPost().imageUrl.startsWith("data:image/jpeg;base64,"))
        // `substringAfter(",")` strips the data URI header and leaves the Base64 payload.
        val jpeg = Base64.decode(newestPost().imageUrl.substringAfter(","), Base64.DEFAULT)
        val sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The longer side is scaled to 1280 and the aspect ratio is kept: 2000x1000 times 0.64
        // gives 1280x640.
        assertEquals(1280 to 640, sent.width to sent.height)
        assertEquals("", newestPost().content)
    }

    @Test
    fun anImageRemovedWhileItIsCompressedStaysOutOfThePost() {
        pickImage()
        // Removed while compression may still be running; its late result must not put the image
        // back.
        activity.findViewById<View>(R.id.remove_image_button).performClick()
        // The test waits until the submit button is enabled before it submits.
        waitUntil { activity.findViewById<View>(R.id.submit_button).isEnabled }
        submit("Sans image")
        waitUntil { activity.isFinishing }
        // Compares text and "no image" in a single assertion.
        assertEquals("Sans image" to true, newestPost().content to newestPost().imageUrl.isEmpty())
    }
}
