/*
 * Checks the mapping from the server's PostData and CommentData to Post and Comment. A post or
 * comment is liked when the server flag is set or the current user id is in likedBy. Only the
 * server's UTC shape with milliseconds is parsed as a date; any other string becomes the current
 * time. The test also checks the French relative-age labels on Comment.
 */
package com.quaranix.linobotsocial.data.model

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelMappingTest {

    /**
     * Defaults give an unliked post with a date in the server's shape; each test overrides only
     * the field it checks.
     */
    private fun postData(likedBy: List<String> = emptyList(), liked: Boolean = false, createdAt: String = "2024-03-05T10:20:30.456Z") =
        PostData(id = "p1", authorId = "u1", authorUsername = "lino", authorDisplayName = "Lino", content = "Salut",
            createdAt = createdAt, likedBy = likedBy, isLikedByCurrentUser = liked)

    private fun commentData(likedBy: List<String> = emptyList(), liked: Boolean = false) =
        CommentData(id = "c1", postId = "p1", authorId = "u1", authorUsername = "lino", authorDisplayName = "Lino",
            content = "Bravo", createdAt = "2024-03-05T10:20:30.456Z", likedBy = likedBy, isLikedByCurrentUser = liked)

    @Test
    fun aPostIsLikedWhenTheServerSaysSoOrTheUserIsInLikedBy() {
        assertTrue(postData(likedBy = listOf("u3")).toPost("u3").isLikedByCurrentUser)
        // The server flag alone is enough; here the user u9 is not in likedBy.
        assertTrue(postData(liked = true).toPost("u9").isLikedByCurrentUser)
        assertFalse(postData(likedBy = listOf("u3")).toPost("u4").isLikedByCurrentUser)
        // With a null user id, likedBy cannot match and the flag is false, so the post is unliked.
        assertFalse(postData(likedBy = listOf("u3")).toPost(null).isLikedByCurrentUser)
    }

    @Test
    fun aCommentIsLikedByTheSameRule() {
        assertTrue(commentData(likedBy = listOf("u3")).toComment("u3").isLikedByCurrentUser)
        // toComment is called with no user id, so only the server flag can make it liked.
        assertTrue(commentData(liked = true).toComment().isLikedByCurrentUser)
        assertFalse(commentData(likedBy = listOf("u3")).toComment("u4").isLikedByCurrentUser)
    }

    @Test
    fun serverDatesAreReadAsUtcAndOtherShapesBecomeNow() {
        // The trailing Z is read as UTC: the parsed time equals Instant's epoch milliseconds for
        // the same text, whatever the JVM's time zone.
        assertEquals(Instant.parse("2024-03-05T10:20:30.456Z").toEpochMilli(), postData().toPost().createdAt.time)

        // Taken before mapping, so a fallback to the current time gives a value at or after it.
        val before = System.currentTimeMillis()
        // No milliseconds: not the server's shape, so it reads as "now".
        assertTrue(postData(createdAt = "2024-03-05T10:20:30Z").toPost().createdAt.time >= before)
        assertTrue(postData(createdAt = "").toPost().createdAt.time >= before)
    }

    @Test
    fun timeAgoLabels() {
        // Each comment's createdAt is that many milliseconds before now; timeAgo is then read from
        // it.
        fun comment(millisAgo: Long) = Comment(id = "c", postId = "p", authorId = "u", authorUsername = "a", content = "",
            createdAt = Date(System.currentTimeMillis() - millisAgo))
        val minute = 60_000L
        val day = 24 * 60 * minute

        assertEquals("À l'instant", comment(30_000).timeAgo)
        // The extra second keeps each age just past its whole unit: 5 min 1 s reads 5min, and 3 h
        // 1 s reads 3h.
        assertEquals("5min", comment(5 * minute + 1_000).timeAgo)
        assertEquals("3h", comment(3 * 60 * minute + 1_000).timeAgo)
        assertEquals("2j", comment(2 * day + 1_000).timeAgo)
        val old = comment(10 * day)
        // Past the day range, the label is day and abbreviated month in French. The expected text
        // comes from the same pattern, so the test does not hard-code a date.
        assertEquals(SimpleDateFormat("dd MMM", Locale.FRANCE).format(old.createdAt), old.timeAgo)
    }
}
