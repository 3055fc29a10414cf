package com.quaranix.linobotsocial.data.model

import java.util.Date

/**
 * displayName defaults to username, which only works because username is declared before it;
 * moving it later breaks that default. createdAt defaults to the moment of construction, the
 * counts to zero, and suspendedUntil is a plain String whose format nothing here checks.
 */
data class User(
    val id: String,
    val username: String,
    val email: String = "",
    val passwordHash: String = "",
    val displayName: String = username,
    val bio: String = "",
    val avatarUrl: String = "",
    val createdAt: Date = Date(),
    val followersCount: Int = 0,
    val followingCount: Int = 0,
    val postsCount: Int = 0,
    val isFounder: Boolean = false,
    val isDeveloper: Boolean = false, // Identifica a los desarrolladores
    val isAdmin: Boolean = false,
    val isVerified: Boolean = false,
    val isBanned: Boolean = false, // Indica si el usuario está baneado permanentemente
    val isSuspended: Boolean = false, // Indica si el usuario tiene una suspensión temporal
    val suspendedUntil: String? = null, // Fin de la suspensión
    val isFollowedByYou: Boolean = false, // Indica si el usuario actual sigue a este usuario
    val isBlockedByYou: Boolean = false, // Indica si el usuario actual lo ha bloqueado
    val isBlockingYou: Boolean = false // Indica si este usuario lo ha bloqueado a usted
)
