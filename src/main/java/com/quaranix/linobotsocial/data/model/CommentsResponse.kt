/*
 * Result of a comment list call, where comments default to an empty list.
 */
package com.quaranix.linobotsocial.data.model

data class CommentsResponse(
    val success: Boolean,
    val message: String? = null,
    val comments: List<CommentData> = emptyList()
)
