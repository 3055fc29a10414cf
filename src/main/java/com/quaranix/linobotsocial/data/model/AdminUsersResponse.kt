/*
 * Success flag, optional message and a user list that defaults to empty.
 */
package com.quaranix.linobotsocial.data.model

data class AdminUsersResponse(val success: Boolean, val message: String? = null, val users: List<UserData> = emptyList())
