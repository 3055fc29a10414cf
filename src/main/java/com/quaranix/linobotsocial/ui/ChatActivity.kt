/*
 * Shows one chat thread, either one-to-one or group, using the extras that newIntent packs and
 * onCreate reads back. While the screen is resumed, a coroutine reloads the thread every five
 * seconds. Each reload cancels the one before it and hands the list to updateMessagesList, which
 * decides whether to scroll to the newest message. Sending first copies and uploads any picked
 * image, then posts the text with the returned image URL through the group repository call or the
 * direct API, and reloads on success. In one-to-one threads, loaded messages from the other user
 * that are still unread are reported back one request at a time.
 */
package com.quaranix.linobotsocial.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.Message
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.ui.adapter.MessagesAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

/**
 * Views are bound in setupViews, called from onCreate, so every lateinit view field is set before
 * onResume starts polling or any button handler runs.
 */
class ChatActivity : BaseActivity() {
    
    /**
     * Group loads, group sends and image uploads go through this repository, while one-to-one
     * loads, sends and read receipts call ApiClient.apiService directly.
     */
    private val repository = ApiRepository()
    private lateinit var sessionManager: SessionManager
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var inputMessage: EditText
    private lateinit var btnSend: ImageButton
    private lateinit var btnAttach: ImageButton
    private lateinit var tvUsername: TextView
    private lateinit var imagePreviewContainer: FrameLayout
    private lateinit var ivSelectedImage: ImageView
    private lateinit var btnRemoveImage: ImageButton
    private lateinit var adapter: MessagesAdapter
    
    /**
     * Empty means no thread exists yet, and loadMessages does nothing until a one-to-one send
     * returns a conversation id.
     */
    private var conversationId: String = ""
    private var recipientId: String = ""
    private var recipientUsername: String = ""
    /**
     * Starts empty and is filled once, from the first loaded message sent by someone other than
     * the current user; it is then passed to CallActivity.
     */
    private var recipientAvatarUrl: String = ""
    private var isGroup: Boolean = false
    /**
     * Set only between onResume and onPause; startPolling checks it so that a second resume does
     * not start a second loop.
     */
    private var pollingJob: kotlinx.coroutines.Job? = null
    /**
     * Holds the latest reload so that the next call can cancel it; polling, the first load and
     * sends all go through this one field.
     */
    private var loadMessagesJob: kotlinx.coroutines.Job? = null
    
    // URI de l'image sélectionnée (pas encore uploadée)
    private var selectedImageUri: Uri? = null
    
    companion object {
        private const val EXTRA_CONVERSATION_ID = "conversation_id"
        private const val EXTRA_RECIPIENT_ID = "recipient_id"
        private const val EXTRA_RECIPIENT_USERNAME = "recipient_username"
        private const val EXTRA_IS_GROUP = "is_group"
        
        /**
         * recipientId may be left empty for a group, because group sends use only conversationId,
         * while one-to-one sends put recipientId in the request.
         */
        fun newIntent(context: android.content.Context, conversationId: String, recipientUsername: String, recipientId: String = "", isGroup: Boolean = false): android.content.Intent {
            return android.content.Intent(context, ChatActivity::class.java).apply {
                putExtra(EXTRA_CONVERSATION_ID, conversationId)
                putExtra(EXTRA_RECIPIENT_ID, recipientId)
                putExtra(EXTRA_RECIPIENT_USERNAME, recipientUsername)
                putExtra(EXTRA_IS_GROUP, isGroup)
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        
        sessionManager = SessionManager(this)
        
        // Récupérer les données de l'Intent
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: ""
        recipientId = intent.getStringExtra(EXTRA_RECIPIENT_ID) ?: ""
        recipientUsername = intent.getStringExtra(EXTRA_RECIPIENT_USERNAME) ?: ""
        isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false)
        
        // Views must exist before onResume runs, since the polling loop reads the adapter and the
        // RecyclerView.
        setupViews()
    }
    

    override fun onResume() {
        super.onResume()
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    private fun startPolling() {
        if (pollingJob?.isActive == true) return
        // lifecycleScope also cancels this loop when the activity is destroyed. The first pass
        // loads at once, so returning to the screen refreshes immediately, and later passes follow
        // every 5000 ms.
        pollingJob = lifecycleScope.launch {
            while (true) {
                // Checked on each pass because a first one-to-one send can fill conversationId
                // while the loop is running.
                if (conversationId.isNotEmpty()) {
                    loadMessages()
                }
                kotlinx.coroutines.delay(5000) // 5 secondes
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private fun setupViews() {
        recyclerView = findViewById(R.id.recyclerViewMessages)
        inputMessage = findViewById(R.id.inputMessage)
        btnSend = findViewById(R.id.btnSend)
        btnAttach = findViewById(R.id.btnAttach)
        tvUsername = findViewById(R.id.tvUsername)
        imagePreviewContainer = findViewById(R.id.imagePreviewContainer)
        ivSelectedImage = findViewById(R.id.ivSelectedImage)
        btnRemoveImage = findViewById(R.id.btnRemoveImage)

        tvUsername.text = recipientUsername

        // Initialize adapter immediately with empty user ID
        adapter = MessagesAdapter("")
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        layoutManager.stackFromEnd = true // Toujours coller au bas
        recyclerView.layoutManager = layoutManager

        // The user id is read inside a coroutine, so the list starts with an adapter built with an
        // empty id. It is swapped for one built with the real id only if nothing has been
        // submitted yet; otherwise the empty-id adapter stays in place.
        lifecycleScope.launch {
            val currentUserId = sessionManager.getUserIdSync() ?: ""

            // Si la liste est vide, initialiser l'adapter
            if (adapter.itemCount == 0) {
                adapter = MessagesAdapter(currentUserId)
                recyclerView.adapter = adapter
            }

            // Charger les messages si conversationId fourni
            if (conversationId.isNotEmpty()) {
                // This load and the first polling pass start close together; the later
                // loadMessages call cancels the job of the earlier one.
                loadMessages()
            }
        }
        
        btnSend.setOnClickListener {
             sendMessage()
        }
        
        // Sélection d'image
        val pickImageLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            uri?.let { showImagePreview(it) }
        }
        
        // The launcher is registered during onCreate, through setupViews, as the Activity Result
        // API requires. Picking an image only shows a preview, and the upload waits until the user
        // sends.
        btnAttach.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }
        
        btnRemoveImage.setOnClickListener {
            removeImagePreview()
        }
        
        // Button Back
        findViewById<View>(R.id.btnBack)?.setOnClickListener {
            finish()
        }
        
        // Button Call
        findViewById<View>(R.id.btnCall)?.setOnClickListener {
            // recipientAvatarUrl is still empty here if no message from the other user has loaded
            // yet.
            val intent = CallActivity.newIntent(
                this,
                recipientUsername,
                recipientId,
                recipientAvatarUrl
            )
            startActivity(intent)
        }
        
        // Button Group Settings
        val btnGroupSettings = findViewById<View>(R.id.btnGroupSettings)
        if (isGroup) {
            btnGroupSettings?.visibility = View.VISIBLE
            btnGroupSettings?.setOnClickListener {
                val intent = android.content.Intent(this, GroupDetailsActivity::class.java)
                // The conversation id is passed under the key groupId, because for a group chat
                // this screen uses it as the group's id.
                intent.putExtra("groupId", conversationId)
                startActivity(intent)
            }
        } else {
            btnGroupSettings?.visibility = View.GONE
        }
    }
    
    private fun loadMessages() {
        if (conversationId.isEmpty()) return
        
        // Annuler la requête précédente si elle est encore en cours
        loadMessagesJob?.cancel()
        // Each call cancels the previous job, so at most one reload started here is left running.
        loadMessagesJob = lifecycleScope.launch {
            try {
                // With no token the reload ends quietly, and the next polling pass tries again.
                val token = sessionManager.getTokenSync() ?: return@launch
                
                if (isGroup) {
                    // Charger les messages de groupe
                    val result = repository.getGroupMessages(token, conversationId)
                    // A failed group load shows a long toast on every polling pass, whereas
                    // one-to-one failures below stay silent.
                    if (result.isSuccess) {
                        val messages = result.getOrThrow()
                        updateMessagesList(messages)
                    } else {
                        Toast.makeText(this@ChatActivity, "Erreur de chargement des messages: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Charger la liste complète des messages
                    val response = com.quaranix.linobotsocial.data.api.ApiClient.apiService.getMessages(conversationId, "Bearer $token")
                    // An error status, a null body or success set to false leaves the shown list
                    // unchanged.
                    if (response.isSuccessful) {
                        response.body()?.let { messagesResponse ->
                            if (messagesResponse.success) {
                                // A null message list counts as empty, so it clears the shown
                                // list.
                                val receivedMessages = messagesResponse.messages ?: emptyList()
                                updateMessagesList(receivedMessages)
                                
                                // Marquer les messages reçus comme lus
                                markMessagesAsRead(receivedMessages)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Erreur silencieuse lors du polling
            }
        }
    }

    /**
     * Suspends because it waits for getUserIdSync; called only from reload coroutines.
     */
    private suspend fun updateMessagesList(messages: List<Message>) {
        // Mettre à jour l'avatar si nécessaire
        if (!isGroup && recipientAvatarUrl.isEmpty() && messages.isNotEmpty()) {
            val currentUserId = sessionManager.getUserIdSync()
            // Takes the first message whose sender is not the current user as coming from the
            // other person.
            val recipientMessage = messages.find { it.senderId != currentUserId }
            if (recipientMessage != null) {
                recipientAvatarUrl = recipientMessage.senderAvatarUrl
            }
        }
        
        // Détecter si l'utilisateur est en bas de liste
        val isAtBottom = !recyclerView.canScrollVertically(1)
        // canScrollVertically(1) is read before the list changes, so it shows where the user was;
        // if they had scrolled up to older messages, the view stays where it is.
        val oldItemCount = adapter.itemCount
        // Message counts are compared before submitList replaces the list. For example, 10 shown
        // and 12 received gives true, and the list scrolls to index 11 if it was at the bottom.
        val hasNewMessages = messages.size > oldItemCount
        
        // Le callback de submitList() s'exécute une fois la liste mise à jour
        adapter.submitList(ArrayList(messages)) {
            // Scroll intelligent
            if ((hasNewMessages && isAtBottom) || oldItemCount == 0) {
                // post delays the scroll until after the layout pass for the new items;
                // oldItemCount of 0 forces the jump to the end on the first fill.
                recyclerView.post {
                    recyclerView.scrollToPosition(messages.size - 1)
                }
            }
        }
    }
    
    private fun sendMessage() {
        val content = inputMessage.text.toString().trim()
        // Either text or a picked image is enough, so the text may be empty when only an image is
        // sent.
        if (content.isEmpty() && selectedImageUri == null) return
        
        // With no token nothing happens, and the button stays enabled because it is disabled only
        // on the next line.
        val token = sessionManager.getAuthToken() ?: return
        
        // Désactiver le bouton d'envoi pendant l'envoi
        btnSend.isEnabled = false
        
        lifecycleScope.launch {
            try {
                var imageUrl: String? = null
                
                // Upload de l'image si une image est sélectionnée
                if (selectedImageUri != null) {
                    val imageFile = uriToFile(selectedImageUri!!)
                    // If the image cannot be copied to a file, nothing is sent and the user is told.
                    if (imageFile != null) {
                        // The upload must finish first, because its URL goes into the message
                        // request.
                        val uploadResult = repository.uploadImage(token, imageFile)
                        // The cache copy is deleted right after the upload attempt, whether the
                        // upload worked or not.
                        imageFile.delete()
                        if (uploadResult.isSuccess) {
                            imageUrl = uploadResult.getOrNull()
                        } else {
                            Toast.makeText(this@ChatActivity, "Erreur d'upload d'image", Toast.LENGTH_SHORT).show()
                            // Returning early keeps the typed text and the preview so that the
                            // user can try again; the finally block still enables the button.
                            return@launch
                        }
                    } else {
                        Toast.makeText(this@ChatActivity, "Erreur d'upload d'image", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                }
                
                if (isGroup) {
                    // Envoyer le message au groupe
                    val result = repository.sendGroupMessage(token, conversationId, content, imageUrl)
                    if (result.isSuccess) {
                        inputMessage.text.clear()
                        removeImagePreview()
                        // The send reply is not used to update the list; the reload fetches the
                        // thread again instead.
                        loadMessages() // Recharger pour être sûr
                    } else {
                        val error = result.exceptionOrNull()?.message ?: getString(R.string.error_send_message)
                        Toast.makeText(this@ChatActivity, error, Toast.LENGTH_SHORT).show()
                    }
                    // Stops here so that the one-to-one request below is not also sent for a
                    // group.
                    return@launch
                }
                
                // Logique classique 1-to-1
                val request = com.quaranix.linobotsocial.data.model.SendMessageRequest(
                    recipientId,
                    content,
                    imageUrl
                )
                
                val response = com.quaranix.linobotsocial.data.api.ApiClient.apiService.sendMessage(
                    "Bearer $token",
                    request
                )
                
                // Both the HTTP status and the body's success flag must hold before the input and
                // preview are cleared.
                if (response.isSuccessful && response.body()?.success == true) {
                    inputMessage.text.clear()
                    removeImagePreview()
                    
                    // Mettre à jour l'ID de conversation si c'était une nouvelle conversation
                    val newConversationId = response.body()?.conversation?.id
                    // For example, a chat opened with conversationId "" or "0" takes the id from
                    // the reply, and from then on the polling loop loads that thread; a known id
                    // is never replaced.
                    if (newConversationId != null && (conversationId.isEmpty() || conversationId == "0")) {
                         conversationId = newConversationId
                    }
                    
                    // Recharger les messages
                    loadMessages()
                } else {
                    // The server's error text is preferred, with the string resource as a fallback
                    // when the body or its error is null.
                    val error = response.body()?.error ?: getString(R.string.error_send_message)
                    Toast.makeText(this@ChatActivity, error, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception, including one thrown during the upload, shows the connection
                // error, and the input is kept.
                Toast.makeText(this@ChatActivity, getString(R.string.error_connection), Toast.LENGTH_SHORT).show()
            } finally {
                // finally also runs on the early returns above, so every path that reached the
                // launch enables the button again.
                btnSend.isEnabled = true
            }
        }
    }
    
    private fun showImagePreview(uri: Uri) {
        // Picking another image replaces the earlier URI, since only one image goes with a
        // message.
        selectedImageUri = uri
        imagePreviewContainer.visibility = View.VISIBLE
        
        // Afficher l'aperçu de l'image
        val imageLoader = coil.Coil.imageLoader(ivSelectedImage.context)
        val request = coil.request.ImageRequest.Builder(ivSelectedImage.context)
            .data(uri)
            .target(ivSelectedImage)
            .build()
        // enqueue loads the image in the background and sets it on ivSelectedImage when it is
        // ready.
        imageLoader.enqueue(request)
    }
    
    private fun removeImagePreview() {
        // Only the URI and the container's visibility are reset; the image view keeps its last
        // picture until the next preview replaces it.
        selectedImageUri = null
        imagePreviewContainer.visibility = View.GONE
    }
    
    /**
     * Copies the content behind the URI into a new cache file named with the current time in
     * milliseconds, always with a .jpg suffix whatever the picked type. Returns null when the
     * resolver gives no stream or any step throws.
     */
    private fun uriToFile(uri: Uri): File? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            inputStream?.let {
                val file = File(cacheDir, "temp_upload_${System.currentTimeMillis()}.jpg")
                val outputStream = FileOutputStream(file)
                // use closes both streams once the copy ends, even when copyTo throws.
                it.use { input ->
                    outputStream.use { output ->
                        input.copyTo(output)
                    }
                }
                file
            }
        } catch (e: Exception) {
            null
        }
    }
    
    private fun sendImageMessage(uri: Uri) {
    }
    
    // Marquer les messages comme lus
    private fun markMessagesAsRead(messages: List<Message>) {
        if (isGroup) return // Pas de "read receipts" en groupe

        // Uses the non-suspending getters, unlike the reload path, and stops quietly if either
        // value is null.
        val token = sessionManager.getAuthToken() ?: return
        val currentUserId = sessionManager.getUserId() ?: return
        
        // The full loaded list is filtered on each poll, so a message stays in the filter until
        // the server reports it as read. Requests go one after another, and a failure on one does
        // not stop the rest.
        lifecycleScope.launch {
            // On ne marque que les messages reçus qui ne sont PAS lus
            val unreadMessages = messages.filter { !it.isRead && it.senderId != currentUserId }
            unreadMessages.forEach { message ->
                try {
                    com.quaranix.linobotsocial.data.api.ApiClient.apiService.markMessageAsRead(
                        message.id,
                        "Bearer $token"
                    )
                } catch (e: Exception) {
                    // Ignorer les erreurs silencieusement
                }
            }
        }
    }
}
