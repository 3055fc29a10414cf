/*
 * Shows a single post, picked by the id passed in the intent, together with its comments, and lets
 * the user comment, like the post or a comment, share the post, open author profiles and delete
 * the post when allowed. onCreate checks the id, wires the toolbar, comment list and send button,
 * then starts coroutines that read the session and fetch the post; comments are fetched only after
 * the post is found. Later handlers depend on state filled in by those coroutines: currentPost,
 * currentUserId and authToken. Comment additions and like changes are applied by copying the
 * adapter's current list, editing the copy and submitting it again.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import coil.transform.CircleCropTransformation
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.Comment
import com.quaranix.linobotsocial.data.model.Post
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityPostDetailBinding
import com.quaranix.linobotsocial.databinding.ItemPostBinding
import com.quaranix.linobotsocial.ui.adapter.CommentAdapter
import kotlinx.coroutines.launch

class PostDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPostDetailBinding
    /**
     * Bound to the post layout included in the activity layout, so the post reuses the same views
     * as a feed item.
     */
    private lateinit var postBinding: ItemPostBinding
    private lateinit var commentAdapter: CommentAdapter
    private lateinit var sessionManager: SessionManager

    private val repository = ApiRepository()

    private var postId: String = ""
    /**
     * Stays null until the post is found; handlePostLike does nothing while it is null, and
     * sendComment only updates the counter once it is set.
     */
    private var currentPost: Post? = null
    private var currentUserId: String = ""
    /**
     * Empty until a session coroutine fills it; requests sent before then carry an empty token.
     */
    private var authToken: String = ""

    private var username: String = ""
    private var displayName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Récupérer le binding du layout inclus
        postBinding = ItemPostBinding.bind(binding.postItem.root)

        sessionManager = SessionManager(this)

        // Récupérer l'ID du post depuis l'intent
        postId = intent.getStringExtra("POST_ID") ?: ""
        // A missing or empty POST_ID closes the screen right away, and the return stops any of the
        // setup below from running.
        if (postId.isEmpty()) {
            Toast.makeText(this, "Erreur: post non trouvé", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupToolbar()
        setupRecyclerView()
        setupSendButton()
        loadUserInfo()
        loadPostAndComments()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        commentAdapter = CommentAdapter(
            onLikeClick = { comment -> handleCommentLike(comment) },
            onProfileClick = { comment -> navigateToProfile(comment.authorId) }
        )
        binding.commentsRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@PostDetailActivity)
            adapter = commentAdapter
            // Leaves scrolling to the enclosing view instead of the list itself.
            isNestedScrollingEnabled = false
        }
    }

    private fun setupSendButton() {
        binding.sendButton.setOnClickListener {
            // Trimmed, so input made only of spaces is never sent.
            val content = binding.commentInput.text.toString().trim()
            if (content.isNotEmpty()) {
                sendComment(content)
            }
        }
    }

    private fun loadUserInfo() {
        lifecycleScope.launch {
            currentUserId = sessionManager.getUserIdSync() ?: ""
            authToken = sessionManager.getTokenSync() ?: ""
            username = sessionManager.getUsernameSync() ?: ""
            displayName = sessionManager.getDisplayNameSync() ?: username
        }
    }

    private fun loadPostAndComments() {
        showLoading(true)

        lifecycleScope.launch {
            // Reads the id and token again here, so the fetch does not depend on loadUserInfo's
            // coroutine having run first.
            currentUserId = sessionManager.getUserIdSync() ?: ""
            authToken = sessionManager.getTokenSync() ?: ""

            // Charger le post
            val postsResult = repository.getPosts(authToken, currentUserId = currentUserId)
            postsResult.onSuccess { posts ->
                val post = posts.find { it.id == postId }
                if (post != null) {
                    currentPost = post
                    runOnUiThread {
                        displayPost(post)
                        showLoading(false)
                    }
                    // Comments are requested only after the post is found; on a failed posts
                    // request the overlay is hidden but no comments are loaded and the screen
                    // stays open.
                    loadComments()
                } else {
                    runOnUiThread {
                        showLoading(false)
                        Toast.makeText(this@PostDetailActivity, "Post non trouvé", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
            postsResult.onFailure { e ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@PostDetailActivity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun displayPost(post: Post) {
        postBinding.displayName.text = post.authorDisplayName
        postBinding.username.text = "@${post.authorUsername}"
        postBinding.timeAgo.text = post.timeAgo
        postBinding.postContent.text = post.content
        // A zero count shows as empty text rather than "0"; 3 likes shows "3".
        postBinding.likeCount.text = if (post.likesCount > 0) post.likesCount.toString() else ""
        postBinding.commentCount.text = if (post.commentsCount > 0) post.commentsCount.toString() else ""

        // Badge de l'auteur
        updateBadge(post)

        // Avatar
        if (post.authorAvatarUrl.isNotEmpty()) {
            postBinding.avatar.load(post.authorAvatarUrl) {
                crossfade(true)
                transformations(CircleCropTransformation())
            }
        }

        // Image du post (URL ou data URI en base64)
        if (post.imageUrl.isNotEmpty()) {
            postBinding.postImage.visibility = View.VISIBLE
            // A data URI has its base64 payload, everything after the first comma, decoded to
            // bytes for the loader; any other value is passed on as a URL. If decoding throws,
            // null is passed instead.
            val imageData = if (post.imageUrl.startsWith("data:image")) {
                try {
                    Base64.decode(
                        post.imageUrl.substringAfter(","),
                        Base64.DEFAULT
                    )
                } catch (e: Exception) {
                    null
                }
            } else {
                post.imageUrl
            }
            postBinding.postImage.load(imageData) {
                crossfade(true)
            }
        } else {
            postBinding.postImage.visibility = View.GONE
        }

        // État du like
        if (post.isLikedByCurrentUser) {
            postBinding.likeIcon.setImageResource(R.drawable.ic_heart_filled)
        } else {
            postBinding.likeIcon.setImageResource(R.drawable.ic_heart_outline)
        }

        // Listeners
        postBinding.likeButton.setOnClickListener { handlePostLike() }
        postBinding.shareButton.setOnClickListener { handleShare(post) }
        postBinding.avatar.setOnClickListener { navigateToProfile(post.authorId) }
        postBinding.displayName.setOnClickListener { navigateToProfile(post.authorId) }

        // Options du post (suppression si propriétaire ou fondateur/admin)
        postBinding.moreOptions.setOnClickListener { showPostOptions(post, it) }
    }

    private fun updateBadge(post: Post) {
        // Only one badge is shown, chosen in this order: founder, developer, admin, verified. An
        // author who is both founder and verified gets the founder badge; 0 means no badge.
        val badgeRes = when {
            post.authorIsFounder -> R.drawable.ic_badge_founder
            post.authorIsDeveloper -> R.drawable.ic_badge_developer
            post.authorIsAdmin -> R.drawable.ic_badge_admin
            post.authorIsVerified -> R.drawable.ic_badge_verified
            else -> 0
        }

        if (badgeRes != 0) {
            postBinding.verifiedBadge.setImageResource(badgeRes)
            postBinding.verifiedBadge.visibility = View.VISIBLE
        } else {
            postBinding.verifiedBadge.visibility = View.GONE
        }
    }

    private fun showPostOptions(post: Post, anchorView: View) {
        lifecycleScope.launch {
            // Rights are checked on every tap. Only the owner, a founder or an admin gets a menu;
            // for anyone else the tap does nothing.
            val isFounder = sessionManager.isFounderSync()
            val isAdmin = sessionManager.isAdminSync()
            val isOwner = post.authorId == currentUserId
            val canDelete = isOwner || isFounder || isAdmin

            if (!canDelete) {
                // Pas d'options si pas autorisé
                return@launch
            }

            val popup = PopupMenu(this@PostDetailActivity, anchorView)

            // Option Supprimer
            popup.menu.add("Supprimer")

            popup.setOnMenuItemClickListener { item ->
                if (item.title == "Supprimer") {
                    confirmDeletePost(post)
                }
                true
            }

            popup.show()
        }
    }

    private fun confirmDeletePost(post: Post) {
        AlertDialog.Builder(this)
            .setTitle("Supprimer le post")
            .setMessage("Êtes-vous sûr de vouloir supprimer ce post ?")
            .setPositiveButton("Supprimer") { _, _ ->
                deletePost(post)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun deletePost(post: Post) {
        lifecycleScope.launch {
            // On success the screen simply closes; no list here is updated.
            val result = repository.deletePost(post.id, authToken)
            result.onSuccess {
                Toast.makeText(this@PostDetailActivity, "Post supprimé", Toast.LENGTH_SHORT).show()
                finish()
            }
            result.onFailure { e ->
                Toast.makeText(this@PostDetailActivity, "Erreur suppression: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadComments() {
        lifecycleScope.launch {
            val result = repository.getComments(authToken, postId, currentUserId)
            result.onSuccess { comments ->
                runOnUiThread {
                    // With no comments the placeholder is shown and nothing is submitted, so the
                    // adapter's list stays as it was.
                    if (comments.isEmpty()) {
                        binding.emptyComments.visibility = View.VISIBLE
                        binding.commentsRecyclerView.visibility = View.GONE
                    } else {
                        binding.emptyComments.visibility = View.GONE
                        binding.commentsRecyclerView.visibility = View.VISIBLE
                        commentAdapter.submitList(comments)
                    }
                }
            }
            result.onFailure { e ->
                runOnUiThread {
                    Toast.makeText(this@PostDetailActivity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun sendComment(content: String) {
        // Disabled while the request runs to stop repeat sends; both outcomes below re-enable it.
        binding.sendButton.isEnabled = false

        lifecycleScope.launch {
            val result = repository.addComment(postId, authToken, content)
            result.onSuccess { newComment ->
                runOnUiThread {
                    binding.sendButton.isEnabled = true
                    binding.commentInput.text?.clear()

                    // Ajouter le commentaire à la liste
                    val currentList = commentAdapter.currentList.toMutableList()
                    currentList.add(newComment)
                    commentAdapter.submitList(currentList)

                    // Cacher le message vide si nécessaire
                    binding.emptyComments.visibility = View.GONE
                    binding.commentsRecyclerView.visibility = View.VISIBLE

                    // Scroll vers le bas
                    binding.commentsRecyclerView.smoothScrollToPosition(currentList.size - 1)

                    // Mettre à jour le compteur de commentaires du post
                    currentPost?.let { post ->
                        currentPost = post.copy(commentsCount = post.commentsCount + 1)
                        postBinding.commentCount.text = currentPost!!.commentsCount.toString()
                    }
                }
            }
            result.onFailure { e ->
                runOnUiThread {
                    binding.sendButton.isEnabled = true
                    Toast.makeText(this@PostDetailActivity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun handlePostLike() {
        // The post as it was at the tap; the update below is built from this snapshot plus the
        // server's reply.
        val post = currentPost ?: return

        lifecycleScope.launch {
            val result = repository.toggleLikePost(post.id, authToken)
            // The server returns the new liked state and count, so the UI shows those values
            // instead of flipping the old ones locally.
            result.onSuccess { (isLiked, newCount) ->
                val updatedPost = post.copy(likesCount = newCount, isLikedByCurrentUser = isLiked)
                currentPost = updatedPost

                runOnUiThread {
                    // Animation
                    postBinding.likeIcon.animate()
                        .scaleX(1.3f).scaleY(1.3f)
                        .setDuration(100)
                        .withEndAction {
                            postBinding.likeIcon.animate()
                                .scaleX(1f).scaleY(1f)
                                .setDuration(100)
                                .start()
                        }
                        .start()

                    postBinding.likeIcon.setImageResource(
                        if (isLiked) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline
                    )
                    postBinding.likeCount.text = if (updatedPost.likesCount > 0) updatedPost.likesCount.toString() else ""
                }
            }
        }
    }

    private fun handleCommentLike(comment: Comment) {
        lifecycleScope.launch {
            val result = repository.toggleLikeComment(comment.id, authToken)
            result.onSuccess { (isLiked, newCount) ->
                val currentList = commentAdapter.currentList.toMutableList()
                // The comment is looked up by id in the list as it is when the reply arrives; if
                // it is no longer there, index is -1 and nothing changes.
                val index = currentList.indexOfFirst { it.id == comment.id }
                if (index != -1) {
                    currentList[index] = currentList[index].copy(
                        likesCount = newCount,
                        isLikedByCurrentUser = isLiked
                    )
                    runOnUiThread {
                        commentAdapter.submitList(currentList)
                    }
                }
            }
        }
    }

    private fun handleShare(post: Post) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // Only the author's display name and the text are shared, as "Name:", a blank line,
            // then the content; the image is left out.
            putExtra(Intent.EXTRA_TEXT, "${post.authorDisplayName}:\n\n${post.content}")
        }
        startActivity(Intent.createChooser(shareIntent, "Partager via"))
    }

    private fun navigateToProfile(userId: String) {
        val intent = Intent(this, ProfileActivity::class.java)
        // The profile screen is given the user id under the key USER_ID.
        intent.putExtra("USER_ID", userId)
        startActivity(intent)
    }

    private fun showLoading(show: Boolean) {
        // Used only while the post itself loads; comment loading and sending do not show it.
        binding.loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }
}
