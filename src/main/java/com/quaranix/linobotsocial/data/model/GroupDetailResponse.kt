/*
 * Wraps a group lookup result, where group is null unless supplied.
 */
package com.quaranix.linobotsocial.data.model

data class GroupDetailResponse(
    val success: Boolean,
    val group: GroupDetail? = null,
    val message: String? = null
)
