package com.quaranix.linobotsocial.data.model

/**
 * MODELO DE RESPONSE: Group
 */
data class Group(
    val _id: String,
    val name: String,
    val members: List<String>,
    val admins: List<String>,
    val createdBy: String,
    val createdAt: String?,
    val lastMessage: String?,
    val lastMessageAt: String?
)
