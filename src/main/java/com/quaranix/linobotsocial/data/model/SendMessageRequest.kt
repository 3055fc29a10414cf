package com.quaranix.linobotsocial.data.model

import com.google.gson.annotations.SerializedName

// ============ Message Models ============

data class SendMessageRequest(
    @SerializedName("recipientId") val recipientId: String,
    @SerializedName("content") val content: String,
    @SerializedName("imageUrl") val imageUrl: String? = null
)
