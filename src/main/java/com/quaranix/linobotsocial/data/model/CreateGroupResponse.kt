package com.quaranix.linobotsocial.data.model

/**
 * MODELO DE RESPONSE: CreateGroupResponse
 */
data class CreateGroupResponse(
    val success: Boolean,
    val groupId: String?,
    val group: Group? = null
)
