/*
 * Declares every backend call as a suspend function that Retrofit turns into an HTTP request once
 * ApiClient creates the service. Each returns Response, so an error status such as 404 comes back
 * as a Response with isSuccessful false and an error body rather than an exception, while network
 * failures still throw. Bodies are model classes or string maps, turned into JSON by the Gson
 * converter ApiClient installs. Route strings have no leading slash, so they are appended to the
 * base URL's path.
 */
package com.quaranix.linobotsocial.data.api

import com.quaranix.linobotsocial.data.model.AdminStatsResponse
import com.quaranix.linobotsocial.data.model.AdminUsersResponse
import com.quaranix.linobotsocial.data.model.AuthResponse
import com.quaranix.linobotsocial.data.model.BlockResponse
import com.quaranix.linobotsocial.data.model.CallAnswerRequest
import com.quaranix.linobotsocial.data.model.CallHangupRequest
import com.quaranix.linobotsocial.data.model.CallRejectRequest
import com.quaranix.linobotsocial.data.model.CallRequest
import com.quaranix.linobotsocial.data.model.CommentResponse
import com.quaranix.linobotsocial.data.model.CommentsResponse
import com.quaranix.linobotsocial.data.model.ConversationsResponse
import com.quaranix.linobotsocial.data.model.CreateGroupMessageRequest
import com.quaranix.linobotsocial.data.model.CreateGroupRequest
import com.quaranix.linobotsocial.data.model.CreateGroupResponse
import com.quaranix.linobotsocial.data.model.CreatePostRequest
import com.quaranix.linobotsocial.data.model.DeveloperResponse
import com.quaranix.linobotsocial.data.model.FollowResponse
import com.quaranix.linobotsocial.data.model.GroupDetailResponse
import com.quaranix.linobotsocial.data.model.GroupsResponse
import com.quaranix.linobotsocial.data.model.LikeResponse
import com.quaranix.linobotsocial.data.model.MessageResponse
import com.quaranix.linobotsocial.data.model.MessagesResponse
import com.quaranix.linobotsocial.data.model.NotificationsResponse
import com.quaranix.linobotsocial.data.model.PostResponse
import com.quaranix.linobotsocial.data.model.PostsResponse
import com.quaranix.linobotsocial.data.model.SendMessageRequest
import com.quaranix.linobotsocial.data.model.SendMessageResponse
import com.quaranix.linobotsocial.data.model.SuspendRequest
import com.quaranix.linobotsocial.data.model.UpdateProfileRequest
import com.quaranix.linobotsocial.data.model.UploadResponse
import com.quaranix.linobotsocial.data.model.UserListResponse
import com.quaranix.linobotsocial.data.model.UserResponse
import com.quaranix.linobotsocial.data.model.VerifyResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's REST routes, relative to ApiClient's base URL. Each `token` is the full
 * "Bearer ..." value; a null one is left out, and ApiClient then sends the stored session token.
 */
interface ApiService {

    // Auth
    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): Response<AuthResponse>

    /**
     * A map body is sent as a flat JSON object of string values; the keys are chosen by the caller
     * and are not checked here.
     */
    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body body: Map<String, String>): Response<MessageResponse>

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body body: Map<String, String>): Response<MessageResponse>

    // Users (the fixed paths are matched before users/{id})
    @GET("users/blocked")
    suspend fun getBlockedUsers(@Header("Authorization") token: String): Response<UserListResponse>

    /**
     * The search text is URL-encoded into q, so "a b" is sent as q=a%20b.
     */
    @GET("users/search")
    suspend fun searchUsers(@Query("q") query: String, @Header("Authorization") token: String): Response<UserListResponse>

    /**
     * There is no Authorization parameter, so the request carries the stored session token only if
     * ApiClient's interceptor finds one.
     */
    @GET("users/{id}")
    suspend fun getUserById(@Path("id") userId: String): Response<UserResponse>

    /**
     * Path values are URL-encoded, so a slash inside an id is sent as %2F and stays within one
     * path segment.
     */
    @PUT("users/{id}")
    suspend fun updateProfile(@Path("id") userId: String, @Header("Authorization") token: String, @Body body: UpdateProfileRequest): Response<UserResponse>

    /**
     * Sent with no body: only the path id and the token go to the server.
     */
    @POST("users/{id}/follow")
    suspend fun toggleFollow(@Path("id") userId: String, @Header("Authorization") token: String): Response<FollowResponse>

    @POST("users/{id}/block")
    suspend fun toggleBlock(@Path("id") userId: String, @Header("Authorization") token: String): Response<BlockResponse>

    /**
     * Like getUserById, followers and following lists take no token parameter and rely on the
     * interceptor alone.
     */
    @GET("users/{id}/followers")
    suspend fun getFollowers(@Path("id") userId: String): Response<UserListResponse>

    @GET("users/{id}/following")
    suspend fun getFollowing(@Path("id") userId: String): Response<UserListResponse>

    /**
     * Here token comes before the path id, unlike most calls, so positional callers must follow
     * this order. A null token leaves the header out, and the stored token is used if there is
     * one.
     */
    @GET("users/{id}/posts")
    suspend fun getPostsByUser(@Header("Authorization") token: String?, @Path("id") userId: String): Response<PostsResponse>

    // Posts and comments
    @GET("posts")
    suspend fun getPosts(@Header("Authorization") token: String?, @Query("limit") limit: Int, @Query("skip") skip: Int): Response<PostsResponse>

    /**
     * Listing and creating share the posts path; the HTTP method alone selects which one the
     * server runs.
     */
    @POST("posts")
    suspend fun createPost(@Header("Authorization") token: String, @Body body: CreatePostRequest): Response<PostResponse>

    /**
     * DELETE carries no body; the path id and the token are all that is sent.
     */
    @DELETE("posts/{id}")
    suspend fun deletePost(@Path("id") postId: String, @Header("Authorization") token: String): Response<MessageResponse>

    @POST("posts/{id}/like")
    suspend fun toggleLikePost(@Path("id") postId: String, @Header("Authorization") token: String): Response<LikeResponse>

    /**
     * The token is nullable, as in getPosts and getPostsByUser, so comments can be fetched with
     * whatever token the interceptor supplies.
     */
    @GET("posts/{id}/comments")
    suspend fun getComments(@Header("Authorization") token: String?, @Path("id") postId: String): Response<CommentsResponse>

    /**
     * Returns the single CommentResponse model, while getComments returns the plural
     * CommentsResponse.
     */
    @POST("posts/{id}/comments")
    suspend fun addComment(@Path("id") postId: String, @Header("Authorization") token: String, @Body body: Map<String, String>): Response<CommentResponse>

    @POST("comments/{id}/like")
    suspend fun toggleLikeComment(@Path("id") commentId: String, @Header("Authorization") token: String): Response<LikeResponse>

    // Notifications
    @GET("notifications")
    suspend fun getNotifications(@Header("Authorization") token: String): Response<NotificationsResponse>

    /**
     * A PUT with neither body nor id, unlike markMessageAsRead, which names one message in its
     * path.
     */
    @PUT("notifications/read")
    suspend fun markNotificationsRead(@Header("Authorization") token: String): Response<MessageResponse>

    // Conversations and messages
    @GET("conversations")
    suspend fun getConversations(@Header("Authorization") token: String): Response<ConversationsResponse>

    /**
     * Direct and group conversations share the MessagesResponse model for lists and
     * SendMessageResponse for sends.
     */
    @GET("conversations/{id}/messages")
    suspend fun getMessages(@Path("id") conversationId: String, @Header("Authorization") token: String): Response<MessagesResponse>

    /**
     * There is no path id; whatever identifies the target travels inside SendMessageRequest.
     */
    @POST("messages")
    suspend fun sendMessage(@Header("Authorization") token: String, @Body body: SendMessageRequest): Response<SendMessageResponse>

    @PUT("messages/{id}/read")
    suspend fun markMessageAsRead(@Path("id") messageId: String, @Header("Authorization") token: String): Response<MessageResponse>

    // Groups
    @GET("groups")
    suspend fun getMyGroups(@Header("Authorization") token: String): Response<GroupsResponse>

    /**
     * Creation answers with CreateGroupResponse, a different model from the GroupDetailResponse of
     * getGroupDetails.
     */
    @POST("groups")
    suspend fun createGroup(@Header("Authorization") token: String, @Body body: CreateGroupRequest): Response<CreateGroupResponse>

    @GET("groups/{id}")
    suspend fun getGroupDetails(@Path("id") groupId: String, @Header("Authorization") token: String): Response<GroupDetailResponse>

    @DELETE("groups/{id}")
    suspend fun deleteGroup(@Path("id") groupId: String, @Header("Authorization") token: String): Response<MessageResponse>

    @GET("groups/{id}/messages")
    suspend fun getGroupMessages(@Path("id") groupId: String, @Header("Authorization") token: String): Response<MessagesResponse>

    @POST("groups/{id}/messages")
    suspend fun sendGroupMessage(@Path("id") groupId: String, @Header("Authorization") token: String, @Body body: CreateGroupMessageRequest): Response<SendMessageResponse>

    /**
     * The four membership changes share one shape: the group id in the path and a string map body
     * posted as JSON.
     */
    @POST("groups/{id}/members")
    suspend fun addMember(@Path("id") groupId: String, @Header("Authorization") token: String, @Body body: Map<String, String>): Response<MessageResponse>

    @POST("groups/{id}/kick")
    suspend fun kickMember(@Path("id") groupId: String, @Header("Authorization") token: String, @Body body: Map<String, String>): Response<MessageResponse>

    /**
     * The Kotlin names differ from the routes here: makeAdmin posts to promote and removeAdmin to
     * demote.
     */
    @POST("groups/{id}/promote")
    suspend fun makeAdmin(@Path("id") groupId: String, @Header("Authorization") token: String, @Body body: Map<String, String>): Response<MessageResponse>

    @POST("groups/{id}/demote")
    suspend fun removeAdmin(@Path("id") groupId: String, @Header("Authorization") token: String, @Body body: Map<String, String>): Response<MessageResponse>

    /**
     * Leaving sends no body, only the group id and the token.
     */
    @POST("groups/{id}/leave")
    suspend fun leaveGroup(@Path("id") groupId: String, @Header("Authorization") token: String): Response<MessageResponse>

    // Image upload (multipart part "image")
    @Multipart
    @POST("upload")
    suspend fun uploadImage(@Header("Authorization") token: String, @Part image: MultipartBody.Part): Response<UploadResponse>

    // Call signals, pushed by the server to the other user
    @POST("calls/request")
    suspend fun sendCallNotification(@Header("Authorization") token: String, @Body body: CallRequest): Response<MessageResponse>

    /**
     * Each call step is a plain POST answered with MessageResponse; only the request model differs
     * between request, accept, reject and hangup.
     */
    @POST("calls/accept")
    suspend fun sendCallAccepted(@Header("Authorization") token: String, @Body body: CallAnswerRequest): Response<MessageResponse>

    @POST("calls/reject")
    suspend fun sendCallRejected(@Header("Authorization") token: String, @Body body: CallRejectRequest): Response<MessageResponse>

    @POST("calls/hangup")
    suspend fun sendCallHangup(@Header("Authorization") token: String, @Body body: CallHangupRequest): Response<MessageResponse>

    // Admin panel
    @GET("admin/stats")
    suspend fun getAdminStats(@Header("Authorization") token: String): Response<AdminStatsResponse>

    /**
     * Admin routes take the same token header as user routes; nothing in this interface marks them
     * apart.
     */
    @GET("admin/users")
    suspend fun getAdminUsers(@Header("Authorization") token: String): Response<AdminUsersResponse>

    /**
     * Ban and unban are separate routes, while verify, admin and developer each use one route per
     * flag.
     */
    @POST("admin/users/{id}/ban")
    suspend fun banUser(@Path("id") userId: String, @Header("Authorization") token: String): Response<MessageResponse>

    @POST("admin/users/{id}/unban")
    suspend fun unbanUser(@Path("id") userId: String, @Header("Authorization") token: String): Response<MessageResponse>

    /**
     * Only suspension carries a body, SuspendRequest; lifting it sends none.
     */
    @POST("admin/users/{id}/suspend")
    suspend fun suspendUser(@Path("id") userId: String, @Header("Authorization") token: String, @Body body: SuspendRequest): Response<MessageResponse>

    @POST("admin/users/{id}/unsuspend")
    suspend fun liftSuspension(@Path("id") userId: String, @Header("Authorization") token: String): Response<MessageResponse>

    @POST("admin/users/{id}/verify")
    suspend fun toggleVerify(@Path("id") userId: String, @Header("Authorization") token: String): Response<VerifyResponse>

    @POST("admin/users/{id}/admin")
    suspend fun toggleAdmin(@Path("id") userId: String, @Header("Authorization") token: String): Response<UserResponse>

    /**
     * Each flag route returns its own model: VerifyResponse, UserResponse and DeveloperResponse.
     */
    @POST("admin/users/{id}/developer")
    suspend fun toggleDeveloper(@Path("id") userId: String, @Header("Authorization") token: String): Response<DeveloperResponse>

    /**
     * Uses DELETE on the same admin/users/{id} prefix that the POST actions extend with a suffix.
     */
    @DELETE("admin/users/{id}")
    suspend fun deleteUser(@Path("id") userId: String, @Header("Authorization") token: String): Response<MessageResponse>
}
