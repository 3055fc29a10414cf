/*
 * Holds a server reply as a success flag, a list of messages and optional text, with Gson matching
 * each field to its JSON key.
 */
package com.quaranix.linobotsocial.data.model

import com.google.gson.annotations.SerializedName

data class MessagesResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("messages") val messages: List<Message>,
    @SerializedName("message") val message: String? = null
)
