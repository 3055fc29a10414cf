/*
 * Carries a comment in serialized form for Gson, keeping createdAt as a raw string rather than a
 * Date; the four author flags name their JSON keys explicitly through SerializedName.
 */
package com.quaranix.linobotsocial.data.model

import com.google.gson.annotations.SerializedName

data class CommentData(
    val id: String,
    val postId: String,
    val authorId: String,
    val authorUsername: String,
    val authorDisplayName: String,
    val authorAvatarUrl: String = "",
    val content: String,
    val createdAt: String,
    val likesCount: Int = 0,
    val likedBy: List<String> = emptyList(),
    val isLikedByCurrentUser: Boolean = false,
    @SerializedName("authorIsVerified")
    val authorIsVerified: Boolean = false,
    @SerializedName("authorIsFounder")
    val authorIsFounder: Boolean = false,
    @SerializedName("authorIsDeveloper")
    val authorIsDeveloper: Boolean = false,
    @SerializedName("authorIsAdmin")
    val authorIsAdmin: Boolean = false

)
