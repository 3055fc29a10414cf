/*
 * Shows the signed-in user's notifications in a list and lets them mark them all as read. onCreate
 * reads the session token in a coroutine. With a token it loads the list; without one it shows an
 * error toast and closes the screen. Each load turns the refresh spinner on, asks the repository
 * for notifications, then hides the spinner and either submits the list or shows the error.
 * Marking as read calls the repository and then reloads the list.
 */
package com.quaranix.linobotsocial.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityNotificationsBinding
import com.quaranix.linobotsocial.ui.adapter.NotificationAdapter
import kotlinx.coroutines.launch

class NotificationsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNotificationsBinding
    private val repository = ApiRepository()
    private lateinit var sessionManager: SessionManager
    private val notificationAdapter = NotificationAdapter()
    /**
     * Stays empty until the coroutine in onCreate fills it; loadNotifications and markAllAsRead
     * send whatever value it holds at that moment.
     */
    private var authToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)
        
        setupToolbar()
        setupRecyclerView()
        
        lifecycleScope.launch {
            // A null token is turned into "", so the check below handles a missing token and an
            // empty one the same way.
            authToken = sessionManager.getTokenSync() ?: ""
            if (authToken.isNotEmpty()) {
                loadNotifications()
            } else {
                Toast.makeText(this@NotificationsActivity, "Erreur authentification", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
        
        binding.markReadButton.setOnClickListener {
            markAllAsRead()
        }
    }

    private fun setupRecyclerView() {
        binding.notificationsRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@NotificationsActivity)
            adapter = notificationAdapter
        }
        
        // Pull-to-refresh goes through the same load path as the first load.
        binding.swipeRefresh.setOnRefreshListener {
            loadNotifications()
        }
    }

    private fun loadNotifications() {
        // The spinner is set here and cleared in both the success and failure branches below.
        binding.swipeRefresh.isRefreshing = true
        
        lifecycleScope.launch {
            repository.getNotifications(authToken).onSuccess { notifs ->
                runOnUiThread {
                    binding.swipeRefresh.isRefreshing = false
                    notificationAdapter.submitList(notifs)
                }
            }.onFailure { error ->
                 runOnUiThread {
                    binding.swipeRefresh.isRefreshing = false
                    Toast.makeText(this@NotificationsActivity, "Erreur: ${error.message}", Toast.LENGTH_SHORT).show()
                 }
            }
        }
    }
    
    private fun markAllAsRead() {
        lifecycleScope.launch {
            val result = repository.markNotificationsRead(authToken)
            // The list is reloaded whether marking succeeded or not; the toast then reports the
            // outcome of the mark call.
            loadNotifications() // Reload to update UI
            // On failure, exceptionOrNull supplies the exception whose message is shown.
            val message = if (result.isSuccess) "Tout marqué comme lu" else "Erreur: ${result.exceptionOrNull()?.message}"
            Toast.makeText(this@NotificationsActivity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
