package com.quaranix.linobotsocial.data.model

/**
 * MODELO DE RESPONSE: FollowResponse
 */
data class FollowResponse(
    val success: Boolean,
    val message: String? = null,
    val isFollowing: Boolean
)
