/*
 * Carries a send result: a success flag, a nullable message and conversation, and optional error
 * text.
 */
package com.quaranix.linobotsocial.data.model

import com.google.gson.annotations.SerializedName

data class SendMessageResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: Message?,
    @SerializedName("conversation") val conversation: Conversation?,
    @SerializedName("error") val error: String? = null
)
