/*
 * Shows the feed and links to the other screens. Every onResume reloads the posts and refreshes
 * the user id and token fields from SessionManager. The like and delete calls then use those
 * fields. A like patches one post in a copied list instead of reloading the feed, while a delete
 * reloads it. Post options check the stored founder and admin flags and the post's author before
 * offering deletion, which then needs confirmation.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.Post
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityMainBinding
import com.quaranix.linobotsocial.ui.adapter.PostAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * Home screen: the feed with pull to refresh, the create-post button and the bottom navigation to
 * messages, notifications and one's own profile.
 */
class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var sessionManager: SessionManager
    private val repository = ApiRepository()

    private lateinit var postAdapter: PostAdapter

    /**
     * Both fields are filled at the start of each loadPosts coroutine. Until then they are empty,
     * so the owner check and API calls use whatever the last load stored.
     */
    private var currentUserId: String = ""
    private var authToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)

        setupRecyclerView()
        setupNavigation()
    }

    /**
     * This also covers the first display, since onResume follows onCreate.
     */
    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so a post created or deleted elsewhere shows up here.
        loadPosts()
    }

    private fun setupRecyclerView() {
        postAdapter = PostAdapter(
            onLikeClick = { post -> handleLike(post) },
            onCommentClick = { post -> navigateToPostDetail(post) },
            onShareClick = { post -> handleShare(post) },
            onAuthorClick = { post -> navigateToProfile(post.authorId) },
            onPostClick = { post -> navigateToPostDetail(post) },
            onOptionsClick = { post, view -> showPostOptions(post, view) }
        )
        binding.postsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.postsRecyclerView.adapter = postAdapter

        // A pull runs the same load as onResume. The load turns the spinner off itself.
        binding.swipeRefresh.setOnRefreshListener { loadPosts() }
    }

    private fun setupNavigation() {
        binding.fabCreatePost.setOnClickListener {
            startActivity(Intent(this, CreatePostActivity::class.java))
        }

        // Only the home item stays selected: the others open their screen and return false.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_messages -> startActivity(Intent(this, MessagesActivity::class.java))
                R.id.nav_notifications -> startActivity(Intent(this, NotificationsActivity::class.java))
                R.id.nav_profile -> navigateToProfile(sessionManager.getUserId() ?: "")
            }
            // Returning true only for home means the other items open their screen without
            // becoming the selected tab.
            item.itemId == R.id.nav_home
        }
    }

    private fun loadPosts() {
        binding.swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            currentUserId = sessionManager.getUserIdSync() ?: ""
            authToken = sessionManager.getTokenSync() ?: ""

            val result = repository.getPosts(authToken, currentUserId = currentUserId)
            // The spinner stops before the result is handled, for both success and failure.
            binding.swipeRefresh.isRefreshing = false

            result.onSuccess { posts ->
                postAdapter.submitList(posts)
            }.onFailure { error ->
                Toast.makeText(this@MainActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleLike(post: Post) {
        lifecycleScope.launch {
            val result = repository.toggleLikePost(post.id, authToken)
            // The result's two components are the new liked state and the server's like count.
            // Nothing happens on failure.
            result.onSuccess { (isNowLiked, newCount) ->
                val currentList = postAdapter.currentList.toMutableList()
                val index = currentList.indexOfFirst { it.id == post.id }
                // If the post left the list during the call, index is -1 and no update is made.
                if (index != -1) {
                    currentList[index] = currentList[index].copy(isLikedByCurrentUser = isNowLiked, likesCount = newCount)
                    postAdapter.submitList(currentList)
                }
            }
        }
    }

    private fun handleShare(post: Post) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The shared text is the author's display name, a blank line, then the post content.
            putExtra(Intent.EXTRA_TEXT, "${post.authorDisplayName}:\n\n${post.content}")
        }
        startActivity(Intent.createChooser(shareIntent, "Partager via"))
    }

    private fun navigateToPostDetail(post: Post) {
        val intent = Intent(this, PostDetailActivity::class.java)
        intent.putExtra("POST_ID", post.id)
        startActivity(intent)
    }

    private fun navigateToProfile(userId: String) {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.putExtra("USER_ID", userId)
        startActivity(intent)
    }

    private fun showPostOptions(post: Post, view: View) {
        // As on the profile: only the author, a founder or an admin gets the delete menu.
        lifecycleScope.launch {
            // The flags come from the stored session, and ownership compares against the user id
            // from the last load. If none of the three is true, no menu appears.
            val isFounder = sessionManager.isFounderSync()
            val isAdmin = sessionManager.isAdminSync()
            val isOwner = post.authorId == currentUserId

            if (isOwner || isFounder || isAdmin) {
                val popup = PopupMenu(this@MainActivity, view)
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
    }

    private fun confirmDeletePost(post: Post) {
        AlertDialog.Builder(this)
            .setTitle("Supprimer le post")
            .setMessage("Êtes-vous sûr de vouloir supprimer ce post ?")
            .setPositiveButton("Supprimer") { _, _ -> deletePost(post) }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun deletePost(post: Post) {
        lifecycleScope.launch {
            val result = repository.deletePost(post.id, authToken)
            result.onSuccess {
                Toast.makeText(this@MainActivity, "Post supprimé", Toast.LENGTH_SHORT).show()
                // The feed is reloaded from the server instead of removing the row locally.
                loadPosts()
            }.onFailure { e ->
                Toast.makeText(this@MainActivity, "Erreur suppression: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
