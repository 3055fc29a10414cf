/*
 * Profile edit payload; every field defaults to null, so callers can set any subset.
 */
package com.quaranix.linobotsocial.data.model

data class UpdateProfileRequest(
    val displayName: String? = null,
    val bio: String? = null,
    val avatarUrl: String? = null
)
