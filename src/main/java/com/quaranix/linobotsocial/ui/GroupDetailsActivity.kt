/*
 * Shows a group's members and lets the signed-in user add, promote, demote, kick or leave, all
 * through ApiRepository calls that carry the session's auth token. The members and admins lists
 * are created once and handed to GroupMembersAdapter; loadGroup refills those same list objects in
 * place and then notifies the adapter. Each member action first asks for confirmation in a dialog,
 * then calls the repository. On success it calls loadGroup again, except for leaving, which closes
 * the screen. Adding a member goes through a search dialog whose results leave out users already
 * in members.
 */
package com.quaranix.linobotsocial.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.User
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.ui.adapter.GroupMembersAdapter
import com.quaranix.linobotsocial.ui.adapter.UserSearchAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

class GroupDetailsActivity : BaseActivity() {

    private val repository = ApiRepository()
    private lateinit var sessionManager: SessionManager

    /**
     * Stays empty if the intent has no "groupId" extra; it is set in onCreate before the first
     * loadGroup call.
     */
    private var groupId: String = ""
    /**
     * This same list instance is given to the adapter and read by the search filter, so it is only
     * cleared and refilled, never reassigned.
     */
    private val members = mutableListOf<User>()
    /**
     * Admin entries are kept as plain strings, replaced in place alongside members on every
     * reload.
     */
    private val admins = mutableListOf<String>()

    private lateinit var rvMembers: androidx.recyclerview.widget.RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var btnAddMember: android.widget.Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_details)

        // Must be set before the adapter is built, because getUserId is read while constructing
        // it.
        sessionManager = SessionManager(this)

        rvMembers = findViewById(R.id.rvMembers)
        progress = findViewById(R.id.progress)
        btnAddMember = findViewById(R.id.btnAddMember)

        groupId = intent.getStringExtra("groupId") ?: ""

        rvMembers.layoutManager = LinearLayoutManager(this)
        // Each row callback goes to a confirmation method below, and the user passed in is the one
        // shown on that row.
        rvMembers.adapter = GroupMembersAdapter(
            members, admins, sessionManager.getUserId(),
            onPromote = { promoteUser(it) },
            onDemote = { demoteUser(it) },
            onKick = { kickUser(it) },
            onLeave = { leaveGroup(it) }
        )

        btnAddMember.setOnClickListener {
            showAddMemberDialog()
        }

        // The lists stay empty until the first response arrives.
        loadGroup()
    }

    /**
     * Builds a fresh dialog on each click; its search adapter and text listener live only as long
     * as that dialog.
     */
    private fun showAddMemberDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_member, null)
        val etSearch = dialogView.findViewById<EditText>(R.id.etSearchUser)
        val rvSearch = dialogView.findViewById<RecyclerView>(R.id.rvSearchUsers)
        val btnClose = dialogView.findViewById<android.widget.Button>(R.id.btnCloseDialog)

        // Created before the search adapter so the adapter's click lambda can dismiss this exact
        // dialog once a member is added.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        val searchAdapter = UserSearchAdapter { user ->
            addMemberToGroup(user, dialog)
        }
        rvSearch.layoutManager = LinearLayoutManager(this)
        rvSearch.adapter = searchAdapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString()
                // Every non-empty edit launches its own request, so replies can arrive out of
                // order. For example, after typing "ab" then "abc", a late reply for "ab" no
                // longer matches the field and is dropped by the check below.
                if (query.length > 0) {
                    lifecycleScope.launch {
                        // Without a token the search is skipped and the list keeps its previous
                        // contents.
                        val token = sessionManager.getAuthToken() ?: return@launch
                        val result = repository.searchUsers(query, token)
                        result.onSuccess { users ->
                            // An answer to an older query than the field's is dropped.
                            if (etSearch.text.toString() != query) return@onSuccess
                            // Filtrer les utilisateurs déjà membres
                            val newMembers = users.filter { u ->
                                !members.any { it.id == u.id }
                            }
                            searchAdapter.submitList(newMembers)
                        }
                    }
                } else {
                    // Clearing the field empties the results at once; any reply still on its way
                    // for older text fails the match check and is ignored.
                    searchAdapter.submitList(emptyList())
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * On failure the dialog stays open with its results, so another user can be picked.
     */
    private fun addMemberToGroup(user: User, dialog: androidx.appcompat.app.AlertDialog) {
        // With no token the tap does nothing, and no message is shown.
        val token = sessionManager.getAuthToken() ?: return
        lifecycleScope.launch {
            val res = repository.addMember(user.id, groupId, token)
            res.onSuccess {
                Toast.makeText(this@GroupDetailsActivity, "${user.displayName} ajouté", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                // Reloading brings the new member into the list and into the next search filter.
                loadGroup()
            }.onFailure {
                Toast.makeText(this@GroupDetailsActivity, it.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Replaces members and admins with the server's current state; every successful member action
     * funnels back here.
     */
    private fun loadGroup() {
        // Without a token the spinner is never shown and the lists keep their old contents.
        val token = sessionManager.getAuthToken() ?: return
        progress.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val res = repository.getGroupDetails(token, groupId)
                // Hidden before branching so both the success path and the failure path clear it.
                progress.visibility = View.GONE

                if (res.isSuccess) {
                    val group = res.getOrThrow()
                    // Cleared and refilled rather than reassigned, because the adapter holds these
                    // list objects; a null membersDetail leaves the list empty.
                    members.clear()
                    members.addAll(group.membersDetail ?: emptyList())

                    admins.clear()
                    admins.addAll(group.admins ?: emptyList())

                    // The whole list may have changed, so the adapter is rebound entirely instead
                    // of by position.
                    rvMembers.adapter?.notifyDataSetChanged()
                } else {
                    Toast.makeText(
                        this@GroupDetailsActivity,
                        res.exceptionOrNull()?.message ?: getString(R.string.error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Reached when getGroupDetails throws instead of returning a failed Result; that
                // case gets a connection message rather than the server's text.
                progress.visibility = View.GONE
                Toast.makeText(this@GroupDetailsActivity, getString(R.string.error_connection), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The token is read when the dialog opens and reused when the user confirms.
     */
    private fun promoteUser(user: User) {
        val token = sessionManager.getAuthToken() ?: return
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.promote_admin))
            .setMessage(getString(R.string.promote_admin_message, user.displayName))
            .setPositiveButton(getString(R.string.promote)) { _, _ ->
                lifecycleScope.launch {
                    // makeAdmin takes the token first, while addMember and kickMember take the
                    // user id first, so argument order differs by call.
                    val res = repository.makeAdmin(token, groupId, user.id)
                    if (res.isSuccess) {
                        Toast.makeText(this@GroupDetailsActivity, getString(R.string.user_promoted), Toast.LENGTH_SHORT).show()
                        // Reloading refreshes admins, so the row shows its new role.
                        loadGroup()
                    } else {
                        Toast.makeText(this@GroupDetailsActivity, res.exceptionOrNull()?.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun demoteUser(user: User) {
        val token = sessionManager.getAuthToken() ?: return
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.remove_admin))
            .setMessage(getString(R.string.remove_admin_message, user.displayName))
            .setPositiveButton(getString(R.string.remove)) { _, _ ->
                lifecycleScope.launch {
                    // Same argument order as makeAdmin: token, group id, then user id.
                    val res = repository.removeAdmin(token, groupId, user.id)
                    if (res.isSuccess) {
                        Toast.makeText(this@GroupDetailsActivity, getString(R.string.user_demoted), Toast.LENGTH_SHORT).show()
                        loadGroup()
                    } else {
                        Toast.makeText(this@GroupDetailsActivity, res.exceptionOrNull()?.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun kickUser(user: User) {
        val token = sessionManager.getAuthToken() ?: return
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.kick_user))
            .setMessage(getString(R.string.kick_user_message, user.displayName))
            .setPositiveButton(getString(R.string.kick)) { _, _ ->
                lifecycleScope.launch {
                    // Argument order is user id, group id, token, matching addMember.
                    val res = repository.kickMember(user.id, groupId, token)
                    if (res.isSuccess) {
                        Toast.makeText(this@GroupDetailsActivity, getString(R.string.user_kicked), Toast.LENGTH_SHORT).show()
                        // Reloading drops the kicked user from members, which also lets them
                        // reappear in the add-member search.
                        loadGroup()
                    } else {
                        Toast.makeText(this@GroupDetailsActivity, res.exceptionOrNull()?.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun leaveGroup(user: User) {
        val token = sessionManager.getAuthToken() ?: return
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.leave_group))
            .setMessage(getString(R.string.leave_group_message))
            .setPositiveButton(getString(R.string.leave)) { _, _ ->
                lifecycleScope.launch {
                    // Only the token and group id are sent; the request names no user.
                    val res = repository.leaveGroup(token, groupId)
                    if (res.isSuccess) {
                        Toast.makeText(this@GroupDetailsActivity, getString(R.string.group_left), Toast.LENGTH_SHORT).show()
                        // Closes the screen instead of reloading, since this group's details are
                        // no longer shown here after leaving.
                        finish()
                    } else {
                        Toast.makeText(this@GroupDetailsActivity, res.exceptionOrNull()?.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
