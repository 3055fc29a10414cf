/*
 * Shows the users who follow one user, or whom that user follows, fetched from the API. onCreate
 * reads the user id, list type and title from the intent extras that newIntent writes. setupViews
 * must bind the views and create the adapter before loadData runs, because loadData uses both.
 * loadData shows the loading view, fetches on lifecycleScope, then shows either the empty view or
 * the filled list. Tapping a row opens ProfileActivity for that user.
 */
package com.quaranix.linobotsocial.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.data.model.toUser
import com.quaranix.linobotsocial.ui.adapter.UserSearchAdapter
import com.quaranix.linobotsocial.ui.base.BaseActivity
import kotlinx.coroutines.launch

class UserListActivity : BaseActivity() {

    /**
     * Empty until onCreate reads the extra; an empty value makes loadData return without a
     * request.
     */
    private var userId: String = ""
    /**
     * Any value other than TYPE_FOLLOWERS, including TYPE_FOLLOWING, selects the following request
     * in loadData.
     */
    private var type: String = TYPE_FOLLOWERS
    private lateinit var title: String

    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: View
    private lateinit var emptyView: View
    private lateinit var tvTitle: TextView
    private lateinit var adapter: UserSearchAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)

        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        type = intent.getStringExtra(EXTRA_TYPE) ?: TYPE_FOLLOWERS
        // Falls back to the app name when no title extra was supplied.
        title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)

        setupViews()
        loadData()
    }

    private fun setupViews() {
        recyclerView = findViewById(R.id.recyclerViewUsers)
        loadingView = findViewById(R.id.loadingView)
        emptyView = findViewById(R.id.emptyView)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = title

        adapter = UserSearchAdapter { user ->
            val intent = Intent(this, ProfileActivity::class.java).apply {
                putExtra("USER_ID", user.id)
            }
            startActivity(intent)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun loadData() {
        // With no user id, no request is made and the views keep the visibility set by the layout.
        if (userId.isEmpty()) return
        loadingView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        recyclerView.visibility = View.GONE

        lifecycleScope.launch {
            try {
                // For example, type "following" fails this test, takes the else branch and calls
                // getFollowing.
                val response = if (type == TYPE_FOLLOWERS) {
                    ApiClient.apiService.getFollowers(userId)
                } else {
                    ApiClient.apiService.getFollowing(userId)
                }
                // Requires both an HTTP success and the body's own success flag; a null body fails
                // the check, so only a toast is shown.
                if (response.isSuccessful && response.body()?.success == true) {
                    val users = response.body()?.users ?: emptyList()
                    if (users.isEmpty()) {
                        emptyView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        // Each API item is converted with toUser before the list is handed to the
                        // adapter.
                        adapter.submitList(users.map { it.toUser() })
                        emptyView.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@UserListActivity, "Erreur de chargement", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@UserListActivity, "Erreur de connexion", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after success, failure or exception, so the loading view is hidden whatever
                // the outcome; after an error the list stays hidden.
                loadingView.visibility = View.GONE
            }
        }
    }

    companion object {
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_TITLE = "title"
        const val TYPE_FOLLOWERS = "followers"
        const val TYPE_FOLLOWING = "following"

        /**
         * The extra keys are private, so this is how callers fill them; type is expected to be
         * TYPE_FOLLOWERS or TYPE_FOLLOWING.
         */
        fun newIntent(context: Context, userId: String, type: String, title: String): Intent {
            return Intent(context, UserListActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_TITLE, title)
            }
        }
    }
}
