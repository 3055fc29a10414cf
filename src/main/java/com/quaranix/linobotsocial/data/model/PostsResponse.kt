/*
 * Carries a success flag, an optional message and a list of posts.
 */
package com.quaranix.linobotsocial.data.model

data class PostsResponse(
    val success: Boolean,
    val message: String? = null,
    val posts: List<PostData> = emptyList()
)
