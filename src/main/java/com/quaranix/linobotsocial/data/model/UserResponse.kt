/*
 * Wraps a single-user reply whose user stays null unless one is given.
 */
package com.quaranix.linobotsocial.data.model

data class UserResponse(
    val success: Boolean,
    val message: String? = null,
    val user: UserData? = null // Objet utilisateur unique
)
