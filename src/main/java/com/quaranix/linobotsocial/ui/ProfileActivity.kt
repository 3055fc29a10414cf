/*
 * Shows one user's profile, chosen by the USER_ID extra, and lets the viewer follow, block,
 * message, edit their profile or log out. onCreate builds the post adapter and calls loadProfile.
 * loadProfile reads the session (viewer id, token, roles) into fields, fetches the user and fills
 * the header. It then picks the button set for an own, blocking, blocked or ordinary profile,
 * wires the click listeners and loads posts through loadUserPosts. Later actions such as follow,
 * block, like, delete and edit use the token and ids stored by that load. Edits, block changes and
 * deletions end by calling loadProfile again rather than patching the views.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import coil.transform.CircleCropTransformation
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.Post
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityProfileBinding
import com.quaranix.linobotsocial.ui.adapter.PostAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * Per-screen state lives in mutable fields that loadProfile resets on every reload; repository
 * calls run in lifecycleScope and post view changes back with runOnUiThread.
 */
class ProfileActivity : BaseActivity() {
    
    internal lateinit var binding: ActivityProfileBinding
    private lateinit var sessionManager: SessionManager
    /**
     * Declared internal, like binding and profileUserId, so other code in the same module can
     * reach them.
     */
    internal val repository = ApiRepository()
    
    private lateinit var postAdapter: PostAdapter
    
    /**
     * Id of the profile shown; it stays empty only when the launch intent lacks USER_ID, and then
     * onCreate closes the screen before any loading.
     */
    internal var profileUserId: String = ""
    /**
     * Filled by loadProfile from the session and empty until that coroutine runs; it is sent to
     * getPostsByUser and updateProfile and compared with post authors in showPostOptions.
     */
    private var currentUserId: String = ""
    /**
     * True only when the shown id equals the session user id; it decides whether the main button
     * edits or follows and which popup items appear.
     */
    private var isOwnProfile = false
    private var authToken: String = ""
    private var isAdmin: Boolean = false
    /**
     * Last known follower total, kept as a fallback for handleFollow when the on-screen counter is
     * abbreviated and cannot be parsed back to a number.
     */
    private var followersCount: Int = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        sessionManager = SessionManager(this)
        profileUserId = intent.getStringExtra("USER_ID") ?: ""
        
        // Without an id there is nothing to fetch, so the screen shows an error and returns before
        // the toolbar, list or load are set up.
        if (profileUserId.isEmpty()) {
            Toast.makeText(this, "Erreur: utilisateur non trouvé", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        setupToolbar()
        setupRecyclerView()
        loadProfile()
    }
    
    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
    }
    
    /**
     * Like, comment, share, open and options callbacks all route back into this activity; the
     * author callback does nothing because the posts come from getPostsByUser for the profile
     * already shown.
     */
    private fun setupRecyclerView() {
        postAdapter = PostAdapter(
            onLikeClick = { post -> handleLike(post) },
            onCommentClick = { post -> navigateToPostDetail(post) },
            onShareClick = { post -> handleShare(post) },
            onAuthorClick = { /* Déjà sur son profil */ },
            onPostClick = { post -> navigateToPostDetail(post) },
            onOptionsClick = { post, view -> showPostOptions(post, view) }
        )
        
        binding.postsRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@ProfileActivity)
            adapter = postAdapter
            isNestedScrollingEnabled = false
        }
    }
    
    /**
     * Session values are read inside the coroutine with the Sync getters, so authToken,
     * currentUserId and the role fields are valid only once this coroutine has run. isOwnProfile
     * is recomputed on every reload.
     */
    private fun loadProfile() {
        showLoading(true)
        lifecycleScope.launch {
            currentUserId = sessionManager.getUserIdSync() ?: ""
            authToken = sessionManager.getTokenSync() ?: ""
            isOwnProfile = profileUserId == currentUserId
            isAdmin = sessionManager.isAdminSync()
            val isFounder = sessionManager.isFounderSync()
            
            val result = repository.getUserById(profileUserId)
            
            // All view changes happen inside runOnUiThread. Posts are then loaded only when
            // neither side has blocked the other. Otherwise the overlay is hidden directly,
            // because in that case loadUserPosts never runs to hide it.
            result.onSuccess { user ->
                runOnUiThread {
                    // Mettre à jour les infos utilisateur
                    binding.displayName.text = user.displayName
                    binding.username.text = "@${user.username}"
                    binding.bio.text = user.bio.ifEmpty { "Pas encore de bio" }
                    binding.postsCount.text = user.postsCount.toString()
                    // Stored so handleFollow can fall back to the raw number when the counter
                    // shows a form like "1.2K".
                    followersCount = user.followersCount
                    binding.followersCount.text = formatCount(user.followersCount)
                    binding.followingCount.text = formatCount(user.followingCount)
                    
                    // Badges (vérification et développeur)
                    binding.verifiedBadge.visibility = if (user.isVerified) android.view.View.VISIBLE else android.view.View.GONE
                    binding.devBadge.visibility = if (user.isDeveloper) android.view.View.VISIBLE else android.view.View.GONE
                    
                    // Founder takes precedence over developer. A founder who is not a developer
                    // still gets the badge made visible, relabelled and restyled, while the
                    // visibility line above covers only the developer flag.
                    if (user.isFounder) {
                        binding.devBadge.visibility = android.view.View.VISIBLE
                        binding.devBadge.text = "FOUNDER"
                        binding.devBadge.setBackgroundResource(R.drawable.bg_badge_founder)
                    } else if (user.isDeveloper) {
                        binding.devBadge.text = "DEV"
                        binding.devBadge.setBackgroundResource(R.drawable.bg_badge_dev)
                    }
                    
                    // Avatar
                    if (user.avatarUrl.isNotEmpty()) {
                        binding.avatar.load(user.avatarUrl) {
                            crossfade(true)
                            placeholder(R.drawable.bg_avatar_placeholder)
                            error(R.drawable.bg_avatar_placeholder)
                            transformations(CircleCropTransformation())
                        }
                    } else {
                        binding.avatar.load(R.drawable.bg_avatar_placeholder) {
                            transformations(CircleCropTransformation())
                        }
                    }
                    
                    // Bouton d'action
                    binding.settingsButton.visibility = android.view.View.VISIBLE // Visible pour tout le monde
                    
                    // Three layouts are possible. On the viewer's own profile they get edit,
                    // logout and an optional admin panel. A user who blocks the viewer gets every
                    // action hidden and posts replaced by a notice. Any other user gets
                    // follow/unfollow and message, with an unblock variant when the viewer has
                    // blocked them.
                    if (isOwnProfile) {
                        binding.actionButton.text = "Modifier le profil"
                        binding.logoutButton.visibility = android.view.View.VISIBLE
                        binding.messageButton.visibility = android.view.View.GONE
                        
                        // Afficher le bouton Panel Admin si l'utilisateur est admin ou fondateur
                        if (isFounder || isAdmin) {
                            binding.adminButton.visibility = android.view.View.VISIBLE
                            binding.adminButton.text = if (isFounder) "👑 Panel Fondateur" else "🛡️ Panel Admin"
                        }
                    } else {
                        // The settings button stays visible from the line above, so the options
                        // popup can still be opened in this state.
                        if (user.isBlockingYou) {
                            binding.actionButton.visibility = android.view.View.GONE
                            binding.messageButton.visibility = android.view.View.GONE
                            binding.logoutButton.visibility = android.view.View.GONE
                            binding.adminButton.visibility = android.view.View.GONE
                            
                            // Effacer les données du profil
                            binding.bio.text = "Contenu non disponible"
                            binding.postsRecyclerView.visibility = android.view.View.GONE
                            binding.emptyPostsText.text = "Vous avez été bloqué par cet utilisateur"
                            binding.emptyPosts.visibility = android.view.View.VISIBLE
                            
                            Toast.makeText(this@ProfileActivity, "Accès restreint (Blocage)", Toast.LENGTH_LONG).show()
                        } else {
                            binding.actionButton.text = if (user.isFollowedByYou) "Ne plus suivre" else "Suivre"
                            binding.logoutButton.visibility = android.view.View.GONE
                            binding.adminButton.visibility = android.view.View.GONE
                            binding.messageButton.visibility = android.view.View.VISIBLE
                            // A reload after an unblock drops the blocked look set below.
                            binding.actionButton.setBackgroundResource(R.drawable.bg_button_gradient)
                            binding.emptyPostsText.setText(R.string.no_posts)
                            
                            // Applied after the ordinary setup, so it overrides the follow label,
                            // background and empty-list text. The list stays hidden because posts
                            // are not loaded in this case.
                            if (user.isBlockedByYou) {
                                binding.actionButton.text = "Débloquer"
                                binding.actionButton.setBackgroundResource(R.drawable.bg_button_danger)
                                binding.messageButton.visibility = android.view.View.GONE
                                binding.postsRecyclerView.visibility = android.view.View.GONE
                                binding.emptyPostsText.text = "Vous avez bloqué cet utilisateur"
                                binding.emptyPosts.visibility = android.view.View.VISIBLE
                            }
                        }
                    }
                    
                    // Listeners
                    setupClickListeners()
                }
                
                // Charger les posts de l'utilisateur ; à travers un blocage, la liste reste masquée
                if (user.isBlockingYou || user.isBlockedByYou) showLoading(false) else loadUserPosts()
            }.onFailure { error ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@ProfileActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Sends the token, profile id and viewer id. It hides the overlay that loadProfile left
     * showing, and an empty result swaps the list for the empty-state view.
     */
    private fun loadUserPosts() {
        lifecycleScope.launch {
            val result = repository.getPostsByUser(authToken, profileUserId, currentUserId)
            
            result.onSuccess { posts ->
                runOnUiThread {
                    showLoading(false)
                    
                    if (posts.isEmpty()) {
                        binding.emptyPosts.visibility = android.view.View.VISIBLE
                        binding.postsRecyclerView.visibility = android.view.View.GONE
                    } else {
                        binding.emptyPosts.visibility = android.view.View.GONE
                        binding.postsRecyclerView.visibility = android.view.View.VISIBLE
                        postAdapter.submitList(posts)
                    }
                }
            }.onFailure { error ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@ProfileActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Called after every successful load; setOnClickListener replaces earlier listeners rather
     * than stacking them. The action button checks isOwnProfile at click time.
     */
    private fun setupClickListeners() {
        binding.actionButton.setOnClickListener {
            if (isOwnProfile) {
                showEditProfileDialog()
            } else {
                handleFollow()
            }
        }
        
        binding.logoutButton.setOnClickListener {
            logout()
        }
        
        binding.settingsButton.setOnClickListener { view ->
            showProfileOptions(view)
        }

        binding.messageButton.setOnClickListener {
            lifecycleScope.launch {
                ProfileChatOpener(this@ProfileActivity).openChat()
            }
        }
        
        binding.adminButton.setOnClickListener {
            startActivity(Intent(this, com.quaranix.linobotsocial.ui.AdminActivity::class.java))
        }
        
        // Both lists are keyed by the shown profile id, not the viewer's, and the title string is
        // passed along with the type.
        binding.followersLayout.setOnClickListener {
            startActivity(UserListActivity.newIntent(this, profileUserId, UserListActivity.TYPE_FOLLOWERS, "Abonnés"))
        }
        
        binding.followingLayout.setOnClickListener {
            startActivity(UserListActivity.newIntent(this, profileUserId, UserListActivity.TYPE_FOLLOWING, "Abonnements"))
        }
    }

    /**
     * Name and bio are prefilled from the displayed text, so whatever the header currently shows
     * goes into the fields. The avatar field starts empty, so leaving it untouched sends an empty
     * URL.
     */
    private fun showEditProfileDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_profile, null)
        val nameInput = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.edit_display_name)
        val bioInput = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.edit_bio)
        val avatarInput = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.edit_avatar_url)
        
        nameInput.setText(binding.displayName.text)
        bioInput.setText(binding.bio.text)
        
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Modifier le profil")
            .setView(dialogView)
            .setPositiveButton("Enregistrer", null)
            .setNegativeButton("Annuler", null)
            .create()
            
        // The positive button gets a null listener at build time and is rewired here after show,
        // because the builder's button listener dismisses the dialog. This way an empty name sets
        // an error and keeps the dialog open.
        dialog.setOnShowListener {
            val button = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val newName = nameInput.text.toString().trim()
                val newBio = bioInput.text.toString().trim()
                val newAvatarUrl = avatarInput.text.toString().trim()
                
                if (newName.isEmpty()) {
                    nameInput.error = "Le nom ne peut pas être vide"
                    return@setOnClickListener
                }
                
                updateProfile(newName, newBio, newAvatarUrl)
                dialog.dismiss()
            }
        }
        dialog.show()
    }
    
    /**
     * On success the returned user is written into the session with the existing token before
     * runOnUiThread reloads the whole profile, so the reload reads the session after that call.
     */
    private fun updateProfile(name: String, bio: String, avatarUrl: String) {
        showLoading(true)
        lifecycleScope.launch {
            val result = repository.updateProfile(currentUserId, authToken, name, bio, avatarUrl)
            
            result.onSuccess { user ->
                // Mettre à jour la session locale
                sessionManager.saveSession(
                    token = authToken,
                    userId = user.id,
                    username = user.username,
                    displayName = user.displayName,
                    avatarUrl = user.avatarUrl,
                    email = user.email,
                    isFounder = user.isFounder,
                    isDeveloper = user.isDeveloper,
                    isAdmin = user.isAdmin,
                    isVerified = user.isVerified
                )
                
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@ProfileActivity, "Profil mis à jour !", Toast.LENGTH_SHORT).show()
                    loadProfile() // Recharger l'affichage
                }
            }.onFailure { error ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@ProfileActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * The user is fetched again to learn whether the viewer has blocked them; if so, the click
     * opens the block/unblock confirmation instead of toggling follow. A failed fetch yields null
     * and falls through to toggleFollow.
     */
    private fun handleFollow() {
        // Vérifier d'abord si l'utilisateur est bloqué par moi
        lifecycleScope.launch {
            val user = repository.getUserById(profileUserId).getOrNull()
            
            if (user?.isBlockedByYou == true) {
                // Si on essaie de suivre mais qu'on a bloqué l'utilisateur, on demande le déblocage
                handleBlock()
                return@launch
            }
            
            showLoading(true)
            val result = repository.toggleFollow(profileUserId, authToken)
            
            result.onSuccess { isNowFollowing ->
                runOnUiThread {
                    showLoading(false)
                    binding.actionButton.text = if (isNowFollowing) "Ne plus suivre" else "Suivre"
                    val message = if (isNowFollowing) "Abonnement réussi" else "Désabonnement réussi"
                    Toast.makeText(this@ProfileActivity, message, Toast.LENGTH_SHORT).show()
                    
                    // Mettre à jour le compteur de followers localement
                    val currentText = binding.followersCount.text.toString().trim()
                    // For example, "42" parses to 42 and becomes 43 after a follow. "1.2K" fails
                    // toIntOrNull, so the stored followersCount is used instead. Unfollowing never
                    // takes the count below zero.
                    val currentCount = currentText.replace(" followers", "").replace(" ", "").toIntOrNull() ?: followersCount
                    val newCount = if (isNowFollowing) currentCount + 1 else (currentCount - 1).coerceAtLeast(0)
                    followersCount = newCount
                    binding.followersCount.text = formatCount(newCount)
                }
            }.onFailure { error ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@ProfileActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * One dialog serves both directions; the Boolean returned by toggleBlock tells
     * executeBlockAction which one happened.
     */
    private fun handleBlock() {
        AlertDialog.Builder(this)
            .setTitle("Bloquer l'utilisateur")
            .setMessage("Voulez-vous vraiment bloquer/débloquer cet utilisateur ?")
            .setPositiveButton("Oui") { _, _ ->
                executeBlockAction()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun executeBlockAction() {
        showLoading(true)
        lifecycleScope.launch {
            val result = repository.toggleBlock(profileUserId, authToken)
            result.onSuccess { isBlocked ->
                runOnUiThread {
                    showLoading(false)
                    val msg = if (isBlocked) "Utilisateur bloqué" else "Utilisateur débloqué"
                    Toast.makeText(this@ProfileActivity, msg, Toast.LENGTH_SHORT).show()
                    // loadProfile rebuilds the button layout and post visibility from freshly
                    // fetched block flags.
                    loadProfile() // Recharger pour mettre à jour l'état du bouton et l'accessibilité
                }
            }.onFailure { e ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@ProfileActivity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * For the own profile, the items are known locally and the popup is shown at the end. For
     * another user, the block state is fetched first and the coroutine shows the popup with a
     * single Bloquer or Débloquer item. A failed fetch counts as not blocked.
     */
    private fun showProfileOptions(view: android.view.View) {
        val popup = androidx.appcompat.widget.PopupMenu(this, view)
        
        if (isOwnProfile) {
            popup.menu.add("Modifier le profil")
            popup.menu.add("Utilisateurs bloqués")
            popup.menu.add("Déconnexion")
        } else {
            // Vérifier si l'utilisateur est bloqué par l'utilisateur courant
            lifecycleScope.launch {
                val user = repository.getUserById(profileUserId).getOrNull()
                val isBlocked = user?.isBlockedByYou ?: false
                
                runOnUiThread {
                    popup.menu.add(if (isBlocked) "Débloquer" else "Bloquer")
                    popup.show()
                }
            }
        }
        
        // Items are matched by title text, so the labels added above must stay identical to these
        // cases.
        popup.setOnMenuItemClickListener { item ->
            when (item.title) {
                "Modifier le profil" -> showEditProfileDialog()
                "Utilisateurs bloqués" -> startActivity(Intent(this, BlockedUsersActivity::class.java))
                "Déconnexion" -> logout()
                "Bloquer", "Débloquer" -> handleBlock()
            }
            true
        }
        
        if (isOwnProfile) popup.show()
    }
    
    private fun handleLike(post: Post) {
        lifecycleScope.launch {
            val result = repository.toggleLikePost(post.id, authToken)
            
            // The result is a pair of liked state and new count. Only the matching post in a copy
            // of the adapter's list is replaced; nothing changes if the post has left the list or
            // the call fails.
            result.onSuccess { (isNowLiked, newCount) ->
                val currentList = postAdapter.currentList.toMutableList()
                val index = currentList.indexOfFirst { it.id == post.id }
                if (index != -1) {
                    val updatedPost = currentList[index].copy(isLikedByCurrentUser = isNowLiked, likesCount = newCount)
                    currentList[index] = updatedPost
                    runOnUiThread { postAdapter.submitList(currentList) }
                }
            }
        }
    }
    
    private fun handleShare(post: Post) {
        // Fonctionnalité de partage
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${post.authorDisplayName}:\n\n${post.content}")
        }
        // Sends the author's display name and the content as plain text through the system
        // chooser.
        startActivity(Intent.createChooser(shareIntent, "Partager via"))
    }
    
    private fun navigateToPostDetail(post: Post) {
        val intent = Intent(this, PostDetailActivity::class.java)
        intent.putExtra("POST_ID", post.id)
        startActivity(intent)
    }
    
    private fun logout() {
        lifecycleScope.launch {
            sessionManager.logout()
            runOnUiThread {
                val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                // Clearing the task removes this and earlier screens, so pressing back on the
                // login screen does not return to a signed-in view.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
    }
    
    /**
     * Examples: 999 gives "999", 1500 gives "1.5K", 12345 gives "12K" through integer division,
     * and 2500000 gives "2.5M". String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    private fun formatCount(count: Int): String {
        return when {
            count < 1000 -> count.toString()
            count < 10000 -> String.format("%.1fK", count / 1000.0)
            count < 1000000 -> "${count / 1000}K"
            else -> String.format("%.1fM", count / 1000000.0)
        }
    }
    
    private fun showLoading(show: Boolean) {
        binding.loadingOverlay.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * Roles are read from the session on each call. Supprimer is the only option, offered to the
     * post's author, founders and admins; no menu appears for anyone else.
     */
    private fun showPostOptions(post: Post, view: android.view.View) {
        lifecycleScope.launch {
            val isFounder = sessionManager.isFounderSync()
            val isAdmin = sessionManager.isAdminSync()
            val isOwner = post.authorId == currentUserId

            if (isOwner || isFounder || isAdmin) {
                val popup = androidx.appcompat.widget.PopupMenu(this@ProfileActivity, view)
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

    /**
     * A successful delete reloads the whole profile, which fetches the user again and then the
     * post list, refreshing counts and posts together.
     */
    private fun deletePost(post: Post) {
        lifecycleScope.launch {
            val result = repository.deletePost(post.id, authToken)
            result.onSuccess {
                Toast.makeText(this@ProfileActivity, "Post supprimé", Toast.LENGTH_SHORT).show()
                loadProfile() // Recharger pour mettre à jour
            }.onFailure { e ->
                Toast.makeText(this@ProfileActivity, "Erreur suppression: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
