/*
 * Counts of users, posts, comments and user states; all default to zero.
 */
package com.quaranix.linobotsocial.data.model

data class AdminStats(
    val users: Int = 0,
    val posts: Int = 0,
    val comments: Int = 0,
    val bannedUsers: Int = 0,
    val suspendedUsers: Int = 0,
    val verifiedUsers: Int = 0
)
