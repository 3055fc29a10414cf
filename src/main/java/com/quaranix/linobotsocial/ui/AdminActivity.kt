/*
 * Runs an admin screen that shows site-wide counts and a user list, where each row offers
 * moderation buttons. The activity first reads the auth token, then loads the data. Every row
 * button goes through runAction, which calls one repository method and reloads both the counts and
 * the list on success. Deleting a user first asks for confirmation in a dialog. All network work
 * runs in lifecycleScope, so it is dropped when the activity is destroyed.
 */
package com.quaranix.linobotsocial.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.UserData
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityAdminBinding
import com.quaranix.linobotsocial.ui.adapter.AdminUserAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * Admin panel: the site's counts and the user list. Every action goes to the server, then the list
 * and the counts are loaded again.
 */
class AdminActivity : BaseActivity() {

    private lateinit var binding: ActivityAdminBinding
    private lateinit var sessionManager: SessionManager
    private val repository = ApiRepository()

    private lateinit var adapter: AdminUserAdapter
    /**
     * Stays empty until onCreate's coroutine reads the session. Rows appear only after that
     * coroutine's loadData, so the row callbacks always see the token that was read.
     */
    private var authToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)

        binding.toolbar.setNavigationOnClickListener { finish() }

        adapter = AdminUserAdapter(
            onBanClick = { user ->
                runAction(if (user.isBanned) "Utilisateur débanni" else "Utilisateur banni") {
                    // The row's current isBanned flag picks the opposite action. The reload after
                    // success refreshes the flag, so the next tap reverses it.
                    if (user.isBanned) repository.unbanUser(authToken, user.id) else repository.banUser(authToken, user.id)
                }
            },
            onSuspendClick = { user ->
                runAction(if (user.isSuspended) "Suspension levée" else "Utilisateur suspendu 7 jours") {
                    // A suspension is always 7 days. The toast message is chosen from the same
                    // isSuspended flag as the call.
                    if (user.isSuspended) repository.liftSuspension(authToken, user.id) else repository.suspendUser(authToken, user.id, 7)
                }
            },
            onVerifyClick = { user ->
                runAction("Certification mise à jour") { repository.toggleVerify(authToken, user.id) }
            },
            onAdminClick = { user ->
                runAction("Rôle admin mis à jour") { repository.toggleAdmin(authToken, user.id) }
            },
            onDevClick = { user ->
                runAction("Rôle développeur mis à jour") { repository.toggleDeveloper(authToken, user.id) }
            },
            onDeleteClick = { user -> confirmDeleteUser(user) }
        )
        binding.usersRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.usersRecyclerView.adapter = adapter

        lifecycleScope.launch {
            authToken = sessionManager.getTokenSync() ?: ""
            loadData()
        }
    }

    private fun loadData() {
        binding.loadingIndicator.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The counts are requested first and the users second, one after the other. If the
            // counts fail, the old numbers stay and no error is shown.
            repository.getAdminStats(authToken).onSuccess { stats ->
                binding.statUsers.text = "${stats.users}\nUtilisateurs"
                binding.statPosts.text = "${stats.posts}\nPosts"
                binding.statComments.text = "${stats.comments}\nCommentaires"
                binding.statBanned.text = "${stats.bannedUsers}\nBannis"
            }

            val result = repository.getAdminUsers(authToken)
            // The indicator is hidden after the users call whatever its outcome. Only a failed
            // user list produces a toast.
            binding.loadingIndicator.visibility = View.GONE
            result.onSuccess { users ->
                adapter.submitList(users)
            }.onFailure { error ->
                Toast.makeText(this@AdminActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs one moderation call; on success shows the message and reloads, on failure shows the
     * server's message.
     */
    private fun runAction(successMessage: String, action: suspend () -> Result<*>) {
        lifecycleScope.launch {
            // Result<*> lets one helper accept actions whose results carry different value types,
            // since only success or failure is used.
            action().onSuccess {
                Toast.makeText(this@AdminActivity, successMessage, Toast.LENGTH_SHORT).show()
                // The reload shows the server's new state rather than patching the row locally.
                loadData()
            }.onFailure { error ->
                Toast.makeText(this@AdminActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun confirmDeleteUser(user: UserData) {
        AlertDialog.Builder(this)
            .setTitle("Supprimer l'utilisateur")
            .setMessage("Supprimer définitivement ${user.displayName} ?")
            .setPositiveButton("Supprimer") { _, _ ->
                runAction("Utilisateur supprimé") { repository.deleteUser(authToken, user.id) }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }
}
