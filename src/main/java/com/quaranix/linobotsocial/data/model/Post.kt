/*
 * Holds one post's display data, with defaults so that only the id, author id, username and
 * content are required; the display name falls back to the username. timeAgo turns createdAt into
 * a short relative label.
 */
package com.quaranix.linobotsocial.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A feed post as the screens show it, built from [PostData] by toPost. imageUrl is empty when the
 * post has no image; it may hold a URL or a "data:image/...;base64," URI.
 */
data class Post(
    val id: String,
    val authorId: String,
    val authorUsername: String,
    val authorDisplayName: String = authorUsername,
    val authorAvatarUrl: String = "",
    val content: String,
    val imageUrl: String = "",
    val createdAt: Date = Date(),
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val likedBy: List<String> = emptyList(),
    val isLikedByCurrentUser: Boolean = false,
    val authorIsVerified: Boolean = false,
    val authorIsFounder: Boolean = false,
    val authorIsDeveloper: Boolean = false,
    val authorIsAdmin: Boolean = false
) {
    /**
     * Same labels as Comment.timeAgo, recomputed against the current clock on every read.
     */
    val timeAgo: String
        get() {
            // Each unit is the previous one divided down with truncation: 5400 seconds gives 90
            // minutes and 1 hour, so the label is "1h". A future createdAt gives a negative
            // difference and "À l'instant". From 7 days on, the day and abbreviated month are
            // printed in French.
            val diffInSeconds = (Date().time - createdAt.time) / 1000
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
