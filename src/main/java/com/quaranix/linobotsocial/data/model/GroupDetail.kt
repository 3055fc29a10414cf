/*
 * One group's record: members, admins, creator and last-message fields.
 */
package com.quaranix.linobotsocial.data.model

/**
 * membersDetail stays null without full User objects, while members defaults to empty.
 */
data class GroupDetail(
    val _id: String,
    val name: String,
    val members: List<String> = emptyList(),
    val membersDetail: List<User>? = null,
    val admins: List<String> = emptyList(),
    val createdBy: String,
    val createdAt: String? = null,
    val lastMessage: String? = null,
    val lastMessageAt: String? = null
)
