/*
 * Describes one notification: its sender, an optional related post, its text, read state and
 * creation time.
 */
package com.quaranix.linobotsocial.data.model

/**
 * If the caller leaves them out, fromAvatarUrl becomes an empty string and postId becomes null.
 */
data class NotificationData(
    val id: String,
    val type: String,
    val fromUserId: String,
    val fromUsername: String,
    val fromDisplayName: String,
    val fromAvatarUrl: String = "",
    val postId: String? = null,
    val message: String,
    val isRead: Boolean,
    val createdAt: String
)
