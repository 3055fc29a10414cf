/*
 * Wraps a group list result, where groups defaults to an empty list.
 */
package com.quaranix.linobotsocial.data.model

data class GroupsResponse(
    val success: Boolean,
    val groups: List<Group> = emptyList()
)
