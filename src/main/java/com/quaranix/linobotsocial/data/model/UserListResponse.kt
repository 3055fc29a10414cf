/*
 * Wraps a user-list reply with a success flag, optional message and users defaulting to empty.
 */
package com.quaranix.linobotsocial.data.model

data class UserListResponse(
    val success: Boolean,
    val message: String? = null,
    val users: List<UserData> = emptyList() // Liste des utilisateurs
)
