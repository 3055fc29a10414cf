/*
 * Wraps ApiService calls as suspend functions that switch to Dispatchers.IO, add the "Bearer "
 * prefix to the token, and report the outcome as a Result instead of throwing. A call succeeds
 * only when the HTTP reply is 2xx and its body's success flag is true. The value is then taken
 * from the body, and posts, comments and users are mapped from wire types with toPost, toComment
 * or toUser. The first five functions write this check out inline, while the rest pass four
 * lambdas (request, success, message, value) to the private call helper. Failures carry the
 * server's message when one can be read, else the raw error body through parseErrorMessage, and no
 * state is kept between calls beyond the injected api.
 */
package com.quaranix.linobotsocial.data.repository

import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.data.api.ApiService
import com.quaranix.linobotsocial.data.model.AdminStats
import com.quaranix.linobotsocial.data.model.AuthResponse
import com.quaranix.linobotsocial.data.model.Comment
import com.quaranix.linobotsocial.data.model.CreateGroupMessageRequest
import com.quaranix.linobotsocial.data.model.CreateGroupRequest
import com.quaranix.linobotsocial.data.model.CreatePostRequest
import com.quaranix.linobotsocial.data.model.Group
import com.quaranix.linobotsocial.data.model.GroupDetail
import com.quaranix.linobotsocial.data.model.Message
import com.quaranix.linobotsocial.data.model.NotificationData
import com.quaranix.linobotsocial.data.model.Post
import com.quaranix.linobotsocial.data.model.SuspendRequest
import com.quaranix.linobotsocial.data.model.UpdateProfileRequest
import com.quaranix.linobotsocial.data.model.User
import com.quaranix.linobotsocial.data.model.UserData
import com.quaranix.linobotsocial.data.model.toComment
import com.quaranix.linobotsocial.data.model.toPost
import com.quaranix.linobotsocial.data.model.toUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File
import java.net.URLConnection

/**
 * api defaults to ApiClient.apiService, so callers can pass in a different ApiService, and its
 * internal visibility lets code in the same module call the service directly.
 */
class ApiRepository(internal val api: ApiService = ApiClient.apiService) {

    suspend fun getPosts(
        authToken: String?,
        limit: Int = 20,
        skip: Int = 0,
        currentUserId: String? = null
    ): Result<List<Post>> = withContext(Dispatchers.IO) {
        try {
            // An absent or empty token becomes null, not the bare string "Bearer "; any other
            // token gets the prefix.
            val bearerToken = if (authToken.isNullOrEmpty()) null else "Bearer $authToken"
            // limit and skip page through the feed: with the default limit of 20, the third page
            // is skip = 40.
            val response = api.getPosts(bearerToken, limit, skip)

            if (response.isSuccessful && response.body()?.success == true) {
                // The !! cannot throw here because the check above needs a non-null body;
                // currentUserId is handed to toPost for every item.
                val posts = response.body()!!.posts.map { it.toPost(currentUserId) }
                Result.success(posts)
            } else {
                // Both a 2xx reply with success false and a non-2xx reply end up here; for non-2xx
                // replies Retrofit's body() is null, so the fixed fallback text is used and the
                // error body is never read.
                Result.failure(Exception(response.body()?.message ?: "Erreur de chargement"))
            }
        } catch (e: Exception) {
            // Network and parsing errors become a failure whose message is "Erreur: " followed by
            // the exception's message.
            Result.failure(Exception("Erreur: ${e.message}"))
        }
    }

    /**
     * Same token handling and checks as getPosts, for one user's posts, with no paging parameters.
     */
    suspend fun getPostsByUser(
        authToken: String?,
        userId: String,
        currentUserId: String? = null
    ): Result<List<Post>> = withContext(Dispatchers.IO) {
        try {
            val bearerToken = if (authToken.isNullOrEmpty()) null else "Bearer $authToken"
            val response = api.getPostsByUser(bearerToken, userId)

            if (response.isSuccessful && response.body()?.success == true) {
                val posts = response.body()!!.posts.map { it.toPost(currentUserId) }
                Result.success(posts)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Erreur de chargement"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Erreur: ${e.message}"))
        }
    }

    /**
     * Same pattern for a post's comments; currentUserId is handed to toComment for every item.
     */
    suspend fun getComments(
        authToken: String?,
        postId: String,
        currentUserId: String? = null
    ): Result<List<Comment>> = withContext(Dispatchers.IO) {
        try {
            val bearerToken = if (authToken.isNullOrEmpty()) null else "Bearer $authToken"
            val response = api.getComments(bearerToken, postId)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!.comments.map { it.toComment(currentUserId) })
            } else {
                Result.failure(Exception(response.body()?.message ?: "Erreur de chargement"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Erreur: ${e.message}"))
        }
    }

    /**
     * Here the token is required and always prefixed, and the member id is sent in a map body
     * under "memberId".
     */
    suspend fun addMember(memberId: String, groupId: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = mapOf("memberId" to memberId)
            val response = api.addMember(groupId, "Bearer $token", body)
            // The failure text comes only from the error body; on a 2xx reply with success false
            // Retrofit gives no error body, so the message is just "Erreur".
            if (response.isSuccessful && response.body()?.success == true)
                Result.success(Unit)
            else
                Result.failure(Exception(parseErrorMessage(response.errorBody())))
        } catch (e: Exception) {
            // The caught exception is returned as it is, without the "Erreur: " prefix the other
            // calls add.
            Result.failure(e)
        }
    }

    /**
     * Mirrors addMember, with the same body shape and error handling, against the kick endpoint.
     */
    suspend fun kickMember(memberId: String, groupId: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = mapOf("memberId" to memberId)
            val response = api.kickMember(groupId, "Bearer $token", body)
            if (response.isSuccessful && response.body()?.success == true)
                Result.success(Unit)
            else
                Result.failure(Exception(parseErrorMessage(response.errorBody())))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ============ Calls of the screens, login and the admin panel ============

    /**
     * Shared body of the calls below, with the checks of the ones above: runs on IO, needs a 2xx
     * reply whose success flag is true, and otherwise fails with the server's message (from the
     * parsed body, else the raw error body).
     */
    private suspend fun <T, R> call(
        request: suspend () -> Response<T>,
        success: T.() -> Boolean,
        message: T.() -> String?,
        value: T.() -> R
    ): Result<R> = withContext(Dispatchers.IO) {
        try {
            // request runs inside the try, so work it does before the HTTP call, such as building
            // the multipart part in uploadImage, also ends up as a failure.
            val response = request()
            val body = response.body()
            // value runs only after success returned true; a !! in a value lambda that meets a
            // null field throws here and is caught below, so the caller gets a failure instead of
            // a crash.
            if (response.isSuccessful && body != null && body.success()) {
                Result.success(body.value())
            } else {
                // Example: a 401 reply has no parsed body, so the raw error body text becomes the
                // message. A 200 reply with success false uses the body's own message, and if that
                // is null it falls back to parseErrorMessage of a null error body, which gives
                // "Erreur".
                Result.failure(Exception(body?.message() ?: parseErrorMessage(response.errorBody())))
            }
        } catch (e: Exception) {
            // Same "Erreur: " prefix as the calls written out above.
            Result.failure(Exception("Erreur: ${e.message}"))
        }
    }

    /**
     * The identifier is a username or an email. The whole reply is returned, so the caller gets
     * both the token and the user to store.
     */
    suspend fun login(identifier: String, password: String): Result<AuthResponse> =
        call({ api.login(mapOf("identifier" to identifier, "password" to password)) }, { success }, { message }, { this })

    /**
     * On success the result is the server's message, or an empty string when the server sent none.
     */
    suspend fun forgotPassword(email: String): Result<String> =
        call({ api.forgotPassword(mapOf("email" to email)) }, { success }, { message }, { message ?: "" })

    suspend fun resetPassword(email: String, code: String, newPassword: String): Result<String> =
        call({ api.resetPassword(mapOf("email" to email, "code" to code, "newPassword" to newPassword)) },
            { success }, { message }, { message ?: "" })

    /**
     * No token is passed here: ApiClient adds the stored one, so the relation flags
     * (isFollowedByYou, isBlockedByYou, isBlockingYou) are the signed-in user's.
     */
    suspend fun getUserById(userId: String): Result<User> =
        call({ api.getUserById(userId) }, { success }, { message }, { user!!.toUser() })

    /**
     * All three profile fields are sent together in UpdateProfileRequest; the user in the reply is
     * mapped with toUser.
     */
    suspend fun updateProfile(userId: String, authToken: String, displayName: String, bio: String, avatarUrl: String): Result<User> =
        call({ api.updateProfile(userId, "Bearer $authToken", UpdateProfileRequest(displayName, bio, avatarUrl)) },
            { success }, { message }, { user!!.toUser() })

    /** Returns the new state: true when now following. */
    suspend fun toggleFollow(userId: String, authToken: String): Result<Boolean> =
        call({ api.toggleFollow(userId, "Bearer $authToken") }, { success }, { message }, { isFollowing })

    /** Returns the new state: true when now blocked. */
    suspend fun toggleBlock(userId: String, authToken: String): Result<Boolean> =
        call({ api.toggleBlock(userId, "Bearer $authToken") }, { success }, { message }, { isBlocked })

    /**
     * Each returned user is mapped with toUser; an empty list is still a success.
     */
    suspend fun getBlockedUsers(authToken: String): Result<List<User>> =
        call({ api.getBlockedUsers("Bearer $authToken") }, { success }, { message }, { users.map { it.toUser() } })

    suspend fun searchUsers(query: String, authToken: String): Result<List<User>> =
        call({ api.searchUsers(query, "Bearer $authToken") }, { success }, { message }, { users.map { it.toUser() } })

    /**
     * imageUrl may be null; the reply's post goes through toPost without a currentUserId, unlike
     * in getPosts.
     */
    suspend fun createPost(authToken: String, content: String, imageUrl: String?): Result<Post> =
        call({ api.createPost("Bearer $authToken", CreatePostRequest(content, imageUrl)) }, { success }, { message }, { post!!.toPost() })

    /**
     * The empty value lambda makes the result Unit, so only the success flag and message matter.
     */
    suspend fun deletePost(postId: String, authToken: String): Result<Unit> =
        call({ api.deletePost(postId, "Bearer $authToken") }, { success }, { message }, { })

    /** Returns (liked, likes count) as the server has them after the toggle. */
    suspend fun toggleLikePost(postId: String, authToken: String): Result<Pair<Boolean, Int>> =
        call({ api.toggleLikePost(postId, "Bearer $authToken") }, { success }, { message }, { isLiked to likesCount })

    /**
     * The content is sent in a map under "content"; the new comment goes through toComment without
     * a currentUserId.
     */
    suspend fun addComment(postId: String, authToken: String, content: String): Result<Comment> =
        call({ api.addComment(postId, "Bearer $authToken", mapOf("content" to content)) }, { success }, { message }, { comment!!.toComment() })

    /**
     * Same reply shape as toggleLikePost, read as the pair (isLiked, likesCount).
     */
    suspend fun toggleLikeComment(commentId: String, authToken: String): Result<Pair<Boolean, Int>> =
        call({ api.toggleLikeComment(commentId, "Bearer $authToken") }, { success }, { message }, { isLiked to likesCount })

    /**
     * Notifications are returned as delivered, with no mapping.
     */
    suspend fun getNotifications(authToken: String): Result<List<NotificationData>> =
        call({ api.getNotifications("Bearer $authToken") }, { success }, { message }, { notifications })

    suspend fun markNotificationsRead(authToken: String): Result<Unit> =
        call({ api.markNotificationsRead("Bearer $authToken") }, { success }, { message }, { })

    /**
     * The message lambda returns null, so a failure here never uses a parsed body's message and
     * always falls back to the raw error body.
     */
    suspend fun getMyGroups(token: String): Result<List<Group>> =
        call({ api.getMyGroups("Bearer $token") }, { success }, { null }, { groups })

    /** Returns the new group's id. */
    suspend fun createGroup(token: String, name: String, memberIds: List<String>): Result<String> =
        call({ api.createGroup("Bearer $token", CreateGroupRequest(name, memberIds)) }, { success }, { null }, { groupId ?: group!!._id })

    /**
     * group!! turns a successful reply that has no group into a failure through the helper's
     * catch.
     */
    suspend fun getGroupDetails(token: String, groupId: String): Result<GroupDetail> =
        call({ api.getGroupDetails(groupId, "Bearer $token") }, { success }, { message }, { group!! })

    suspend fun getGroupMessages(token: String, groupId: String): Result<List<Message>> =
        call({ api.getGroupMessages(groupId, "Bearer $token") }, { success }, { message }, { messages })

    /**
     * This endpoint's failure text is read from the body's error field, not from message.
     */
    suspend fun sendGroupMessage(token: String, groupId: String, content: String, imageUrl: String?): Result<Unit> =
        call({ api.sendGroupMessage(groupId, "Bearer $token", CreateGroupMessageRequest(content, imageUrl)) }, { success }, { error }, { })

    /**
     * The target user is sent under "memberId", as in addMember; removeAdmin below does the same.
     */
    suspend fun makeAdmin(token: String, groupId: String, userId: String): Result<Unit> =
        call({ api.makeAdmin(groupId, "Bearer $token", mapOf("memberId" to userId)) }, { success }, { message }, { })

    suspend fun removeAdmin(token: String, groupId: String, userId: String): Result<Unit> =
        call({ api.removeAdmin(groupId, "Bearer $token", mapOf("memberId" to userId)) }, { success }, { message }, { })

    /** The departing user is the token's. */
    suspend fun leaveGroup(token: String, groupId: String): Result<Unit> =
        call({ api.leaveGroup(groupId, "Bearer $token") }, { success }, { message }, { })

    suspend fun deleteGroup(token: String, groupId: String): Result<Unit> =
        call({ api.deleteGroup(groupId, "Bearer $token") }, { success }, { message }, { })

    /** Sends the file as the multipart part "image"; returns the URL the server serves it at. */
    suspend fun uploadImage(token: String, file: File): Result<String> = call({
        // Example: "photo.png" guesses "image/png", while a name the JDK cannot map gives null and
        // the part is labelled "image/jpeg".
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "image/jpeg"
        // toMediaTypeOrNull returns null instead of throwing for a string that does not parse, and
        // url!! fails the result when the reply has no URL.
        api.uploadImage("Bearer $token", MultipartBody.Part.createFormData("image", file.name, file.asRequestBody(type.toMediaTypeOrNull())))
    }, { success }, { message }, { url!! })

    // Admin panel: the server lets only founders and admins act, and never on a founder.
    suspend fun getAdminStats(token: String): Result<AdminStats> =
        call({ api.getAdminStats("Bearer $token") }, { success }, { message }, { stats!! })

    /**
     * The raw UserData list is returned without toUser mapping, unlike searchUsers.
     */
    suspend fun getAdminUsers(token: String): Result<List<UserData>> =
        call({ api.getAdminUsers("Bearer $token") }, { success }, { message }, { users })

    suspend fun banUser(token: String, userId: String): Result<Unit> =
        call({ api.banUser(userId, "Bearer $token") }, { success }, { message }, { })

    suspend fun unbanUser(token: String, userId: String): Result<Unit> =
        call({ api.unbanUser(userId, "Bearer $token") }, { success }, { message }, { })

    /**
     * days defaults to 7 and is sent in a SuspendRequest body.
     */
    suspend fun suspendUser(token: String, userId: String, days: Int = 7): Result<Unit> =
        call({ api.suspendUser(userId, "Bearer $token", SuspendRequest(days)) }, { success }, { message }, { })

    suspend fun liftSuspension(token: String, userId: String): Result<Unit> =
        call({ api.liftSuspension(userId, "Bearer $token") }, { success }, { message }, { })

    /** The toggles return the new value of the flag. */
    suspend fun toggleVerify(token: String, userId: String): Result<Boolean> =
        call({ api.toggleVerify(userId, "Bearer $token") }, { success }, { message }, { isVerified })

    /**
     * Unlike toggleVerify and toggleDeveloper, the new flag is read from the returned user, so a
     * reply without a user fails through !!.
     */
    suspend fun toggleAdmin(token: String, userId: String): Result<Boolean> =
        call({ api.toggleAdmin(userId, "Bearer $token") }, { success }, { message }, { user!!.isAdmin })

    suspend fun toggleDeveloper(token: String, userId: String): Result<Boolean> =
        call({ api.toggleDeveloper(userId, "Bearer $token") }, { success }, { message }, { isDeveloper })

    suspend fun deleteUser(token: String, userId: String): Result<Unit> =
        call({ api.deleteUser(userId, "Bearer $token") }, { success }, { message }, { })

    // Reads the raw error body returned by the server
    internal fun parseErrorMessage(errorBody: ResponseBody?): String {
        // string() reads the whole body into memory and closes it, so an error body can be read
        // only once; a null body gives "Erreur".
        return errorBody?.string() ?: "Erreur"
    }
}
