/*
 * Carries a success flag, an optional message and at most one post.
 */
package com.quaranix.linobotsocial.data.model

data class PostResponse(
    val success: Boolean,
    val message: String? = null,
    val post: PostData? = null
)
