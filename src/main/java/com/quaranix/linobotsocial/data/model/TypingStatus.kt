/*
 * Records whether one user is typing in one conversation, keyed by both ids.
 */
package com.quaranix.linobotsocial.data.model

data class TypingStatus(
    val conversationId: String,
    val userId: String,
    val isTyping: Boolean
)
