/*
 * Shows the signed-in user's conversation list, merging direct conversations fetched from the
 * server with the user's groups turned into Conversation rows. onCreate builds the views and
 * adapter, then loadConversations fetches data in lifecycleScope and switches between the loading,
 * content and empty views through updateUiState. Tapping a row opens ChatActivity, and
 * long-pressing a group asks for confirmation, deletes it through ApiRepository and reloads the
 * list. A successful return from CreateGroupActivity also triggers a reload.
 */
package com.quaranix.linobotsocial.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.data.model.Conversation
import com.quaranix.linobotsocial.data.model.Message
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.ui.adapter.ConversationsAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

class MessagesActivity : BaseActivity() {
    private lateinit var sessionManager: SessionManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var loadingView: View
    private lateinit var adapter: ConversationsAdapter
    
    private val repository = ApiRepository()

    companion object {
        // Request code that onActivityResult matches to tell a finished group creation apart from
        // other results.
        private const val REQUEST_CREATE_GROUP = 1201
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        // Must be set before setupViews and loadConversations, because both read the session.
        sessionManager = SessionManager(this)

        setupViews()
        loadConversations()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful group creation reloads the list; a cancelled one leaves it as it is.
        if (requestCode == REQUEST_CREATE_GROUP && resultCode == Activity.RESULT_OK) {
            loadConversations()
        }
    }

    private fun setupViews() {
        recyclerView = findViewById(R.id.recyclerViewConversations)
        emptyView = findViewById(R.id.emptyView)
        loadingView = findViewById(R.id.loadingView)

        // Passed to the adapter once, when the adapter is built.
        val currentUserId = sessionManager.getUserId()
        adapter = ConversationsAdapter(
            currentUserId = currentUserId,
            onConversationClick = { conversation -> openConversation(conversation) },
            onGroupLongPress = { conversation ->
                val builder = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.confirm_delete_group))
                    .setMessage(getString(R.string.confirm_delete_group_message))
                    .setPositiveButton(getString(R.string.delete)) { _, _ ->
                        val token = sessionManager.getAuthToken() ?: return@setPositiveButton
                        // Reached only with a token: without one, the dialog closes and nothing is
                        // deleted. On success the whole list is reloaded rather than one row being
                        // removed.
                        lifecycleScope.launch {
                            val result = repository.deleteGroup(token, conversation.id)
                            if (result.isSuccess) {
                                Toast.makeText(this@MessagesActivity, getString(R.string.group_deleted), Toast.LENGTH_SHORT).show()
                                loadConversations()
                            } else {
                                // Falls back to the generic error text when the failure carries no
                                // message.
                                val msg = result.exceptionOrNull()?.message ?: getString(R.string.error)
                                Toast.makeText(this@MessagesActivity, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    .setNegativeButton(getString(R.string.cancel), null)
                builder.show()
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<View?>(R.id.btnBack)?.setOnClickListener { finish() }
        findViewById<View?>(R.id.btnCreateGroup)?.setOnClickListener {
            val intent = Intent(this, CreateGroupActivity::class.java)
            startActivityForResult(intent, REQUEST_CREATE_GROUP)
        }
    }

    private fun loadConversations() {
        // Without a token, nothing is requested and the views keep their current state.
        val token = sessionManager.getAuthToken() ?: return
        updateUiState(UiState.LOADING)

        lifecycleScope.launch {
            try {
                // The stored token is sent with a Bearer prefix.
                val response = ApiClient.apiService.getConversations("Bearer $token")
                // Both the HTTP status and the body's success flag must hold. A missing
                // conversations list counts as empty, not as a failure.
                val serverConversations = if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.conversations.orEmpty()
                } else {
                    // On this path the groups are never fetched, so groups never appear without
                    // the direct conversations.
                    updateUiState(UiState.EMPTY)
                    val message = response.body()?.message ?: getString(R.string.error_loading)
                    Toast.makeText(this@MessagesActivity, message, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // A failure while loading or merging groups only shows the empty state
                try {
                    // Charger les groupes et les convertir en Conversation pour affichage
                    val groupsResult = repository.getMyGroups(token)
                    // A failed group request counts as having no groups, so the direct
                    // conversations still show.
                    val groups = groupsResult.getOrNull().orEmpty()
                    val groupConversations = groups.map {
                        // Each group becomes a synthetic Conversation. Its message id is "gmsg-"
                        // plus the group id, and its text falls back to "Groupe: " plus the name,
                        // so a group named Team with no messages shows "Groupe: Team". Timestamps
                        // fall back from lastMessageAt to createdAt, then to an empty string.
                        Conversation(
                            id = it._id,
                            participants = it.members,
                            participantDetails = null,
                            lastMessage = Message(
                                "gmsg-${it._id}",
                                it._id,
                                it.createdBy,
                                it.name,
                                it.name,
                                "",
                                it.lastMessage ?: "Groupe: ${it.name}",
                                createdAt = it.lastMessageAt ?: it.createdAt ?: ""
                            ),
                            unreadCount = 0,
                            createdAt = it.createdAt ?: "",
                            updatedAt = it.lastMessageAt ?: it.createdAt ?: "",
                            isGroup = true,
                            groupCreatedBy = it.createdBy
                        )
                    }

                    // Groups are listed before direct conversations, and neither part is sorted by
                    // date here.
                    val allConversations = mutableListOf<Conversation>().apply {
                        addAll(groupConversations)
                        addAll(serverConversations)
                    }

                    // The empty state appears only when both sources returned nothing.
                    if (allConversations.isEmpty()) {
                        updateUiState(UiState.EMPTY)
                    } else {
                        // A new list is built on every load, so the adapter always receives a
                        // fresh instance.
                        adapter.submitList(allConversations)
                        updateUiState(UiState.CONTENT)
                    }
                } catch (e: Exception) {
                    updateUiState(UiState.EMPTY)
                }
            } catch (e: Exception) {
                // Reached when the conversations request throws, for example on a network error.
                updateUiState(UiState.EMPTY)
                Toast.makeText(
                    this@MessagesActivity,
                    getString(R.string.error_connection),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun openConversation(conversation: Conversation) {
        // Takes the first participant detail as the other user. Group rows have null
        // participantDetails, so they open with an empty recipient id and the username "User".
        val otherUser = conversation.participantDetails?.firstOrNull()
        val otherUserId = otherUser?.id ?: ""
        val otherUsername = otherUser?.username ?: "User"
        
        startActivity(
            ChatActivity.newIntent(
                context = this,
                conversationId = conversation.id,
                recipientUsername = otherUsername,
                recipientId = otherUserId,
                isGroup = conversation.isGroup
            )
        )
    }

    /**
     * For any state, exactly one of the three views is visible and the other two are removed from
     * layout.
     */
    private fun updateUiState(state: UiState) {
        loadingView.visibility = if (state == UiState.LOADING) View.VISIBLE else View.GONE
        recyclerView.visibility = if (state == UiState.CONTENT) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == UiState.EMPTY) View.VISIBLE else View.GONE
    }

    private enum class UiState {
        LOADING,
        CONTENT,
        EMPTY
    }
}
