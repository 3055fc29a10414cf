/*
 * Serves as the entry screen and decides between reusing a stored session and logging in. On
 * start, a coroutine checks SessionManager and, if a session exists, jumps to MainActivity.
 * Meanwhile the form stays usable. A login first validates both fields, then calls the repository.
 * A full response is saved as the session, including the role flags other screens read, before
 * MainActivity opens. Any failure re-enables the form and shows a toast.
 */
package com.quaranix.linobotsocial.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

/**
 * Launcher. With a stored session it goes straight to the feed; otherwise it logs in with a
 * username or an email and a password, and keeps the session with the user's roles.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var sessionManager: SessionManager
    private val repository = ApiRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)

        lifecycleScope.launch {
            // This runs asynchronously, so the form is already shown and listeners are set while
            // the check is pending.
            if (sessionManager.isLoggedInSync()) openMain()
        }

        binding.loginButton.setOnClickListener { attemptLogin() }
        binding.forgotPasswordText.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
    }

    private fun attemptLogin() {
        // Only the identifier is trimmed. The password is sent exactly as typed, spaces included.
        val identifier = binding.usernameInput.text.toString().trim()
        val password = binding.passwordInput.text.toString()

        // Each empty field gets its own error and nothing is sent.
        binding.usernameLayout.error = if (identifier.isEmpty()) "Veuillez entrer votre nom d'utilisateur ou email" else null
        // Both errors are set before the early return, so two empty fields show two messages. A
        // filled field gets null, which clears an earlier error.
        binding.passwordLayout.error = if (password.isEmpty()) "Veuillez entrer votre mot de passe" else null
        if (identifier.isEmpty() || password.isEmpty()) return

        showLoading(true)
        lifecycleScope.launch {
            val result = repository.login(identifier, password)

            result.onSuccess { auth ->
                val token = auth.token
                val user = auth.user
                // A successful response without a token or a user is treated as a failure. It
                // shows the server's message or a default one.
                if (token == null || user == null) {
                    showLoading(false)
                    Toast.makeText(this@LoginActivity, auth.message ?: "Erreur de connexion", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                sessionManager.saveSession(
                    token = token,
                    userId = user.id,
                    username = user.username,
                    displayName = user.displayName,
                    avatarUrl = user.avatarUrl,
                    email = user.email ?: "",
                    isFounder = user.isFounder,
                    isDeveloper = user.isDeveloper,
                    isAdmin = user.isAdmin,
                    isVerified = user.isVerified
                )
                // The loading state is not reset here because the activity finishes.
                openMain()
            }.onFailure { error ->
                // The server's message, e.g. for a wrong password.
                showLoading(false)
                Toast.makeText(this@LoginActivity, error.message ?: "Erreur de connexion", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Closed so Back from the feed leaves the app instead of returning here.
        finish()
    }

    private fun showLoading(show: Boolean) {
        binding.loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
        // Disabling the button prevents a second login request while one is in flight.
        binding.loginButton.isEnabled = !show
    }
}
