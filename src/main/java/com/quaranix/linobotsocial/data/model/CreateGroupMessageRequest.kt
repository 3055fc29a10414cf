/*
 * Group message payload with required text content and an optional image URL.
 */
package com.quaranix.linobotsocial.data.model

data class CreateGroupMessageRequest(
    val content: String,
    val imageUrl: String? = null
)
