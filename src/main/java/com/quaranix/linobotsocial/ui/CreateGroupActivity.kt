/*
 * Lets the user name a new group, choose members through a search-backed autocomplete, and create
 * the group through the repository. Each edit of the member field starts a user search whose
 * results fill both the dropdown adapter and the suggestions list. Picking a dropdown entry maps
 * its text back to a User and adds a removable chip, with chips and selectedMembers changed
 * together. On create, the chosen ids plus the current user's id are sent, and success opens the
 * new group's chat and finishes with RESULT_OK.
 */
package com.quaranix.linobotsocial.ui

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.model.User
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

class CreateGroupActivity : BaseActivity() {

    private lateinit var sessionManager: SessionManager
    private val repository = ApiRepository()
    /**
     * Users behind the dropdown's current strings; the item-click handler looks entries up here,
     * so it is replaced together with the adapter contents.
     */
    private var suggestions: List<User> = emptyList()
    /**
     * Chosen users in pick order, unique by id because addMemberChip rejects repeats.
     */
    private val selectedMembers = mutableListOf<User>()

    private lateinit var inputName: EditText
    private lateinit var inputMembers: AutoCompleteTextView
    private lateinit var btnCreate: Button
    private lateinit var progress: ProgressBar
    private lateinit var chipGroup: com.google.android.material.chip.ChipGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        sessionManager = SessionManager(this)
        inputName = findViewById(R.id.inputGroupName)
        inputMembers = findViewById(R.id.inputGroupMembers)
        btnCreate = findViewById(R.id.btnCreateGroup)
        progress = findViewById(R.id.progressCreateGroup)
        chipGroup = findViewById(R.id.chipGroupMembers)

        findViewById<View?>(R.id.btnBack)?.setOnClickListener { finish() }
        btnCreate.setOnClickListener { createGroup() }

        // Configure autocomplete
        inputMembers.threshold = 1
        // Holds only display strings and is captured by both listeners below.
        val adapter = android.widget.ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line)
        inputMembers.setAdapter(adapter)

        inputMembers.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val display = parent.getItemAtPosition(position) as String
            // Maps the chosen text back to a user by rebuilding the same format, e.g. displayName
            // "Ana" and username "ana" give "Ana (@ana)"; if suggestions has since changed and
            // nothing matches, no member is added.
            val selectedUser = suggestions.find { "${it.displayName} (@${it.username})" == display }
            if (selectedUser != null) {
                addMemberChip(selectedUser)
            }
            // Clearing fires afterTextChanged with an empty query, which the length check skips,
            // so no search starts.
            inputMembers.setText("")
        }

        inputMembers.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                if (query.length >= 1) {
                    // With no stored token the search is still sent, using an empty string.
                    val token = sessionManager.getAuthToken() ?: ""
                    lifecycleScope.launch {
                        val usersResult = repository.searchUsers(query, token)
                        // A failed search leaves the previous suggestions and dropdown in place, and
                        // an answer to an older query than the field's is dropped.
                        if (usersResult.isSuccess && query == inputMembers.text.toString().trim()) {
                            val users = usersResult.getOrThrow()
                            suggestions = users
                            val items = users.map { "${it.displayName} (@${it.username})" }
                            runOnUiThread {
                                adapter.clear()
                                adapter.addAll(items)
                                adapter.notifyDataSetChanged()
                                if (items.isNotEmpty()) inputMembers.showDropDown()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun createGroup() {
        val name = inputName.text.toString().trim()
        // A mutable copy, so the current user can be inserted without altering selectedMembers.
        val memberIds = selectedMembers.map { it.id }.toMutableList()

        if (name.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_group_name), Toast.LENGTH_SHORT).show()
            return
        }

        val token = sessionManager.getAuthToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.not_authenticated), Toast.LENGTH_SHORT).show()
            return
        }

        val myId = sessionManager.getUserId()
        // Puts the current user first unless already chosen: selected ids [7, 9] with myId 3
        // become [3, 7, 9]; with myId 7 the list stays [7, 9].
        if (myId != null && !memberIds.contains(myId)) memberIds.add(0, myId)

        progress.visibility = View.VISIBLE
        // Blocks a second create while the request runs; both views are restored before the result
        // is checked, so a failure leaves the form usable.
        btnCreate.isEnabled = false
        lifecycleScope.launch {
            val result = repository.createGroup(token, name, memberIds)
            progress.visibility = View.GONE
            btnCreate.isEnabled = true
            // On failure the server's message, or a generic one, is shown and the screen stays
            // open for another try.
            result.exceptionOrNull()?.let {
                Toast.makeText(this@CreateGroupActivity, it.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
                return@launch
            }
            val groupId = result.getOrThrow()
            Toast.makeText(this@CreateGroupActivity, getString(R.string.group_created), Toast.LENGTH_SHORT).show()
            startActivity(ChatActivity.newIntent(this@CreateGroupActivity, groupId, name, isGroup = true))
            // Reports success to a caller that started this screen for a result; finishing removes
            // it, so backing out of the chat does not return here.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun addMemberChip(user: User) {
        // A user already chosen, matched by id, is ignored, so picking the same entry twice adds
        // one chip.
        if (selectedMembers.any { it.id == user.id }) return
        selectedMembers.add(user)
        val chip = com.google.android.material.chip.Chip(this)
        chip.text = "${user.displayName} (@${user.username})"
        chip.isCloseIconVisible = true
        // Removing by id keeps selectedMembers in step with the chip views shown.
        chip.setOnCloseIconClickListener {
            selectedMembers.removeAll { it.id == user.id }
            chipGroup.removeView(chip)
        }
        chipGroup.addView(chip)
    }
}
