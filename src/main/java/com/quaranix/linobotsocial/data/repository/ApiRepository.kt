package com.quaranix.linobotsocial.data.repository

import com.quaranix.linobotsocial.data.api.ApiService
import com.quaranix.linobotsocial.data.model.Comment
import com.quaranix.linobotsocial.data.model.Post
import com.quaranix.linobotsocial.data.model.toComment
import com.quaranix.linobotsocial.data.model.toPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

class ApiRepository(internal val api: ApiService) {

    suspend fun getPosts(
        authToken: String?,
        limit: Int = 20,
        skip: Int = 0,
        currentUserId: String? = null
    ): Result<List<Post>> = withContext(Dispatchers.IO) {
        try {
            // An empty or null token passes null, so the request carries no bearer value and the
            // feed is fetched anonymously.
            val bearerToken = if (authToken.isNullOrEmpty()) null else "Bearer $authToken"
            val response = api.getPosts(bearerToken, limit, skip)

            // Both checks are needed: a 2xx status whose body has success false still counts as a
            // failure.
            if (response.isSuccessful && response.body()?.success == true) {
                // body() cannot be null here because the check above compared it to true.
                val posts = response.body()!!.posts.map { it.toPost(currentUserId) }
                Result.success(posts)
            } else {
                // A non-2xx status leaves body() null, so the fixed text is used.
                Result.failure(Exception(response.body()?.message ?: "Erreur de chargement"))
            }
        } catch (e: Exception) {
            // Only the message survives; the original exception and its type are dropped.
            Result.failure(Exception("Erreur: ${e.message}"))
        }
    }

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
     * Unlike the reads, the bearer prefix is always added, so callers must pass a real token.
     */
    suspend fun addMember(memberId: String, groupId: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = mapOf("memberId" to memberId)
            val response = api.addMember(groupId, "Bearer $token", body)
            if (response.isSuccessful && response.body()?.success == true)
                Result.success(Unit)
            else
                Result.failure(Exception(parseErrorMessage(response.errorBody())))
        } catch (e: Exception) {
            // The exception is returned as is, not rewrapped as in the read methods.
            Result.failure(e)
        }
    }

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

    // Reads the raw error body returned by the server
    internal fun parseErrorMessage(errorBody: ResponseBody?): String {
        // string() consumes the body, so it can be read only once, and an IOException here is
        // caught by the calling try.
        return errorBody?.string() ?: "Erreur"
    }
}
