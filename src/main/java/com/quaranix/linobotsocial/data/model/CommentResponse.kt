/*
 * Result of a comment call: success flag, optional message and optional comment.
 */
package com.quaranix.linobotsocial.data.model

data class CommentResponse(
    val success: Boolean,
    val message: String? = null,
    val comment: CommentData? = null
)
