/*
 * One chat message mapped from JSON keys of the same names, with sender details and read state.
 */
package com.quaranix.linobotsocial.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only senderId and content lack defaults, so callers must pass them; imageUrl and readAt are null
 * when absent, and the other text fields are empty.
 */
data class Message(
    @SerializedName("id") val id: String = "",
    @SerializedName("conversationId") val conversationId: String = "",
    @SerializedName("senderId") val senderId: String,
    @SerializedName("senderUsername") val senderUsername: String = "",
    @SerializedName("senderDisplayName") val senderDisplayName: String = "",
    @SerializedName("senderAvatarUrl") val senderAvatarUrl: String = "",
    @SerializedName("content") val content: String,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("isRead") val isRead: Boolean = false,
    @SerializedName("createdAt") val createdAt: String = "",
    @SerializedName("readAt") val readAt: String? = null
)
