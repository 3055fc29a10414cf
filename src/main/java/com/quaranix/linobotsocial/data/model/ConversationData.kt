/*
 * Flat conversation summary keyed by id, with last message text, its timestamp string and
 * recipient fields defaulting to empty strings.
 */
package com.quaranix.linobotsocial.data.model

data class ConversationData(
    val id: String,
    val lastMessage: String = "",
    val lastMessageTimestamp: String = "",
    val unreadCount: Int = 0,
    val recipientId: String = "",
    val recipientUsername: String = "",
    val recipientDisplayName: String = "",
    val recipientAvatarUrl: String = "",
    val recipientDetails: UserData? = null
)
