/*
 * Carries a like action's outcome: liked state and count, defaulting to false and zero.
 */
package com.quaranix.linobotsocial.data.model

data class LikeResponse(
    val success: Boolean,
    val message: String? = null,
    val isLiked: Boolean = false,
    val likesCount: Int = 0
)
