package com.quaranix.linobotsocial.data.model

/**
 * MODELO DE REQUEST: CreateGroupRequest
 */
data class CreateGroupRequest(
    val name: String,
    val members: List<String> = emptyList()
)
