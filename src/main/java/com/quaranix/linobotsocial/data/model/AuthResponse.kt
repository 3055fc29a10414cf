/*
 * Success flag with optional message, token and user, each null unless supplied.
 */
package com.quaranix.linobotsocial.data.model

data class AuthResponse(
    val success: Boolean,
    val message: String? = null,
    val token: String? = null,
    val user: UserData? = null
)
