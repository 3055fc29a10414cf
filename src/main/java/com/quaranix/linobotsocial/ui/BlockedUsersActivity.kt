/*
 * Shows the signed-in user's blocked accounts in a list and lets them unblock someone or open that
 * person's profile. onCreate builds the view and session, sets up the toolbar and adapter, then
 * starts the first load. Each network call runs in a lifecycle coroutine that first reads the
 * token from SessionManager. A successful unblock triggers a full reload of the list.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.User
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityBlockedUsersBinding
import com.quaranix.linobotsocial.ui.adapter.BlockedUserAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

class BlockedUsersActivity : BaseActivity() {

    private lateinit var binding: ActivityBlockedUsersBinding

    private val repository = ApiRepository()
    /**
     * Needs a Context, so it is created in onCreate rather than at construction.
     */
    private lateinit var sessionManager: SessionManager

    private lateinit var adapter: BlockedUserAdapter
    /**
     * Refreshed on every load; unblockUser reads its own token instead of this field.
     */
    private var authToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBlockedUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)

        setupToolbar()
        // Must run before loadBlockedUsers, whose coroutine calls adapter.submitList on the
        // lateinit adapter.
        setupRecyclerView()
        loadBlockedUsers()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        adapter = BlockedUserAdapter(
            onUnblockClick = { user -> unblockUser(user) },
            onUserClick = { user ->
                // Navigation vers le profil public
                navigateToProfile(user.id)
            }
        )
        binding.recyclerViewBlocked.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewBlocked.adapter = adapter
    }

    private fun loadBlockedUsers() {
        binding.loadingView.visibility = View.VISIBLE
        binding.emptyView.visibility = View.GONE

        // Récupère le token de manière asynchrone
        lifecycleScope.launch {
            // A missing token becomes an empty string, which is still sent to the repository.
            authToken = sessionManager.getTokenSync() ?: ""

            val result = repository.getBlockedUsers(authToken)

            // Hidden before checking the result, so the spinner clears on both success and
            // failure.
            binding.loadingView.visibility = View.GONE

            result.onSuccess { users ->
                if (users.isEmpty()) {
                    binding.emptyView.visibility = View.VISIBLE
                    // Submitting an empty list clears rows left from an earlier load, for example
                    // after unblocking the last user.
                    adapter.submitList(emptyList())
                } else {
                    binding.emptyView.visibility = View.GONE
                    adapter.submitList(users)
                }
            }

            result.onFailure { error ->
                Toast.makeText(this@BlockedUsersActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun unblockUser(user: User) {
        lifecycleScope.launch {
            val token = sessionManager.getTokenSync() ?: ""
            val result = repository.toggleBlock(user.id, token)

            // toggleBlock flips the state and returns the new one, so only false means unblocked;
            // a true result shows nothing.
            result.onSuccess { isBlocked ->
                if (!isBlocked) {
                    Toast.makeText(this@BlockedUsersActivity, "${user.displayName} débloqué", Toast.LENGTH_SHORT).show()
                    // Refetches the whole list instead of removing the row locally.
                    loadBlockedUsers()
                }
            }

            result.onFailure { error ->
                Toast.makeText(this@BlockedUsersActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun navigateToProfile(userId: String) {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.putExtra("USER_ID", userId)
        startActivity(intent)
    }
}
