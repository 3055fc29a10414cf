package com.quaranix.linobotsocial.data.model

/**
 * Only id, username and displayName have no default. Every other field can be omitted when
 * building a user. suspendedUntil and createdAt stay as raw strings.
 */
data class UserData(
    val id: String,
    val username: String,
    val email: String? = null,
    val displayName: String,
    val bio: String = "",
    val avatarUrl: String = "",
    val postsCount: Int = 0,
    val followersCount: Int = 0,
    val followingCount: Int = 0,
    val isFounder: Boolean = false,
    val isDeveloper: Boolean = false,
    val isAdmin: Boolean = false,
    val isVerified: Boolean = false,
    val isBanned: Boolean = false,
    val isSuspended: Boolean = false,
    val suspendedUntil: String? = null,
    // Indique si VOUS suivez cette personne
    val isFollowedByYou: Boolean = false,
    // Indique si VOUS avez bloqué cette personne
    val isBlockedByYou: Boolean = false,
    // Indique si cette personne VOUS a bloqué
    val isBlockingYou: Boolean = false,
    val createdAt: String? = null
)
