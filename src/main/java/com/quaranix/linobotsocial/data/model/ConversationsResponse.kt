/*
 * Result of a conversation list call, with JSON keys matching the field names and an optional
 * message.
 */
package com.quaranix.linobotsocial.data.model

import com.google.gson.annotations.SerializedName

data class ConversationsResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("conversations")
    val conversations: List<Conversation>,

    @SerializedName("message")
    val message: String? = null
)
