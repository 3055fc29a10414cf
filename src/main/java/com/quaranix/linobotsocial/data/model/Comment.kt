/*
 * Models one comment on a post with its author's display data and badges, and derives a short
 * French age label from createdAt on every read of timeAgo, so the label follows the current clock
 * instead of being stored.
 */
package com.quaranix.linobotsocial.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Comment(
    val id: String,
    val postId: String,
    val authorId: String,
    val authorUsername: String,
    val authorDisplayName: String = authorUsername,
    val authorAvatarUrl: String = "",
    val content: String,
    val createdAt: Date = Date(),
    val likesCount: Int = 0,
    val likedBy: List<String> = emptyList(),
    val isLikedByCurrentUser: Boolean = false,
    val authorIsVerified: Boolean = false,
    val authorIsFounder: Boolean = false,
    val authorIsDeveloper: Boolean = false,
    val authorIsAdmin: Boolean = false
) {
    val timeAgo: String
        get() {
            val now = Date()
            // Each unit is truncated by integer division, so 150 minutes reads 2h; a createdAt in
            // the future gives a negative difference and lands in the first branch.
            val diffInMillis = now.time - createdAt.time
            val diffInSeconds = diffInMillis / 1000
            val diffInMinutes = diffInSeconds / 60
            val diffInHours = diffInMinutes / 60
            val diffInDays = diffInHours / 24

            return when {
                diffInSeconds < 60 -> "À l'instant"
                diffInMinutes < 60 -> "${diffInMinutes}min"
                diffInHours < 24 -> "${diffInHours}h"
                diffInDays < 7 -> "${diffInDays}j"
                else -> SimpleDateFormat("dd MMM", Locale.FRANCE).format(createdAt)
            }
        }
}
