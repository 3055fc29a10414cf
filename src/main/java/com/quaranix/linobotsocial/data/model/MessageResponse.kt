/*
 * Carries a success flag plus an optional message text.
 */
package com.quaranix.linobotsocial.data.model

data class MessageResponse(
    val success: Boolean,
    val message: String? = null
)
