package com.quaranix.linobotsocial.data.model

/**
 * MODELO DE REQUEST: CreatePostRequest
 */
data class CreatePostRequest(
    val content: String,
    val imageUrl: String? = null
)
