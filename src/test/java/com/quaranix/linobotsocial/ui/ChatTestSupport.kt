/*
 * Test helpers that let a test act as any seeded user against the running `BackendServer`.
 * `asUser` and `tryAs` run an `ApiRepository` call with the token from `tokenFor`. `dm`,
 * `messagesOf` and `conversationsOf` call `ApiClient.apiService` directly and build the "Bearer"
 * header themselves. All of them block with `runBlocking`, so plain test code can call them.
 * `rowAt` binds list rows outside the list's own layout.
 */
package com.quaranix.linobotsocial.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.data.model.Conversation
import com.quaranix.linobotsocial.data.model.Message
import com.quaranix.linobotsocial.data.model.SendMessageRequest
import com.quaranix.linobotsocial.data.repository.ApiRepository
import kotlinx.coroutines.runBlocking

/** Runs one repository call as [username] against the backend stand-in and returns its value. */
internal fun <T> BackendServer.asUser(username: String, call: suspend ApiRepository.(token: String) -> Result<T>): T =
    tryAs(username, call).getOrThrow()

/**
 * Returns the `Result` unchanged, so a test can assert that a call fails; `asUser` unwraps the
 * same result with `getOrThrow`.
 */
internal fun <T> BackendServer.tryAs(username: String, call: suspend ApiRepository.(token: String) -> Result<T>): Result<T> =
    runBlocking { ApiRepository().call(tokenFor(username)) }

/** [from] sends [to] a direct message; returns the conversation id. */
internal fun BackendServer.dm(from: String, to: String, text: String): String = runBlocking {
    // Both `!!` stop the test with a NullPointerException when the response has no body or no
    // conversation.
    ApiClient.apiService.sendMessage("Bearer ${tokenFor(from)}", SendMessageRequest(userIdOf(to), text)).body()!!.conversation!!.id
}

/** The messages of a conversation, as [username] reads them on the server. */
internal fun BackendServer.messagesOf(username: String, conversationId: String): List<Message> = runBlocking {
    ApiClient.apiService.getMessages(conversationId, "Bearer ${tokenFor(username)}").body()!!.messages
}

/** The conversations of [username] on the server. */
internal fun BackendServer.conversationsOf(username: String): List<Conversation> = runBlocking {
    ApiClient.apiService.getConversations("Bearer ${tokenFor(username)}").body()!!.conversations
}

/** A row of [list] bound off-screen to [position], so every row can be reached. */
@Suppress("UNCHECKED_CAST")
internal fun rowAt(list: RecyclerView, position: Int): View {
    // The unchecked cast lets the test pass a plain `ViewHolder` to `createViewHolder` and
    // `bindViewHolder`.
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // The view type comes from the position, so adapters with several row layouts inflate the
    // right one.
    val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
    // The holder is bound without being attached to the list, so rows beyond the visible screen
    // can be read as well.
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}
