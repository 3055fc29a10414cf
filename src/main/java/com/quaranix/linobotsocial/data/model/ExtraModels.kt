package com.quaranix.linobotsocial.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/* ===== MAPEADORES DE MÉTRICAS Y ENRUTADORES DE ESTRUCTURAS ===== */

/**
 * Función de utilidad para convertir un objeto [UserData] en un modelo de dominio [User].
 * - Mantiene la consistencia de IDs y correos durante la transformación.
 * - Preserva flags de roles como isFounder, isVerified e isAdmin.
 */
fun UserData.toUser(): User {
    // A null email becomes an empty string.
    return User(
        id = id,
        username = username,
        email = email ?: "",
        passwordHash = "",
        displayName = displayName,
        bio = bio,
        avatarUrl = avatarUrl,
        postsCount = postsCount,
        followersCount = followersCount,
        followingCount = followingCount,
        isFounder = isFounder,
        isDeveloper = isDeveloper,
        isAdmin = isAdmin,
        isVerified = isVerified,
        isBanned = isBanned,
        isSuspended = isSuspended,
        suspendedUntil = suspendedUntil,
        isFollowedByYou = isFollowedByYou,
        isBlockedByYou = isBlockedByYou,
        isBlockingYou = isBlockingYou
    )
}

/**
 * Mapeador de [PostData] a [Post] para el dominio de publicaciones sociales.
 * - Calcula si el usuario autenticado actual ha dado 'Like' revisando la lista de likedBy.
 */
fun PostData.toPost(currentUserId: String? = ""): Post {
    // A post counts as liked if the server says so or if the given user id appears in likedBy.
    return Post(
        id = id,
        authorId = authorId,
        authorUsername = authorUsername,
        authorDisplayName = authorDisplayName,
        authorAvatarUrl = authorAvatarUrl,
        content = content,
        imageUrl = imageUrl,
        createdAt = parseDate(createdAt),
        likesCount = likesCount,
        commentsCount = commentsCount,
        likedBy = likedBy,
        isLikedByCurrentUser = isLikedByCurrentUser || likedBy.contains(currentUserId),
        authorIsVerified = authorIsVerified,
        authorIsFounder = authorIsFounder,
        authorIsDeveloper = authorIsDeveloper,
        authorIsAdmin = authorIsAdmin
    )
}

/**
 * Mapeador de [CommentData] a [Comment] para el dominio de la UI.
 * - Aplica el parseo de fechas e información de sellos corporativos de los autores.
 */
fun CommentData.toComment(currentUserId: String? = ""): Comment {
    return Comment(
        id = id,
        postId = postId,
        authorId = authorId,
        authorUsername = authorUsername,
        authorDisplayName = authorDisplayName,
        authorAvatarUrl = authorAvatarUrl,
        content = content,
        createdAt = parseDate(createdAt),
        likesCount = likesCount,
        likedBy = likedBy,
        isLikedByCurrentUser = isLikedByCurrentUser || likedBy.contains(currentUserId),
        authorIsVerified = authorIsVerified,
        authorIsFounder = authorIsFounder,
        authorIsDeveloper = authorIsDeveloper,
        authorIsAdmin = authorIsAdmin
    )
}

/**
 * Método para construir conversaciones locales basadas en registros del backend.
 */
fun ConversationData.toConversation(): Conversation {
    // At most one recipient is kept, and the list is null when no details came back.
    val recipientsList = recipientDetails?.let { listOf(it.toUser()) }
    return Conversation(
        id = id,
        participants = emptyList(),
        participantDetails = recipientsList,
        lastMessage = null,
        unreadCount = unreadCount,
        createdAt = lastMessageTimestamp,
        updatedAt = lastMessageTimestamp
    )
}

/**
 * Analizador de fechas ISO-8601 en formato de texto hacia el objeto [Date] de Java.
 * - Carga el esquema UTC estándar para evitar desfases de horario en cambios de huso.
 */
private fun parseDate(dateString: String): Date {
    return try {
        // The pattern needs exactly three millisecond digits and a trailing literal Z; any other
        // shape falls through to the current time.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        // Because 'Z' is matched as plain text rather than as a zone, the zone must be set to UTC
        // or the time would be read as local.
        format.timeZone = TimeZone.getTimeZone("UTC")
        // An unparseable string or a null parse result becomes the current time, so a bad
        // timestamp shows as just now instead of throwing.
        format.parse(dateString) ?: Date()
    } catch (e: Exception) {
        Date()
    }
}
