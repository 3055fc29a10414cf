/*
 * Describes one conversation as read from the JSON keys in its SerializedName annotations, holding
 * participant IDs, optional participant details and the last message.
 */
package com.quaranix.linobotsocial.data.model

import com.google.gson.annotations.SerializedName

/**
 * Without explicit values, unreadCount is zero, isGroup is false and groupCreatedBy is null, while
 * timestamps stay plain strings.
 */
data class Conversation(
    @SerializedName("id")
    val id: String,

    @SerializedName("participants")
    val participants: List<String>,

    @SerializedName("participantDetails")
    val participantDetails: List<User>? = null,

    @SerializedName("lastMessage")
    val lastMessage: Message? = null,

    @SerializedName("unreadCount")
    val unreadCount: Int = 0,

    @SerializedName("createdAt")
    val createdAt: String,

    @SerializedName("updatedAt")
    val updatedAt: String,

    @SerializedName("isGroup")
    val isGroup: Boolean = false,

    @SerializedName("groupCreatedBy")
    val groupCreatedBy: String? = null
)
