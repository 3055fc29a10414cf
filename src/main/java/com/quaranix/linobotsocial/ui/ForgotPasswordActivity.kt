/*
 * A two-step password reset screen. The user first requests a code by email, and a successful
 * request reveals the reset section. The user then submits the code and a new password, and the
 * screen closes on success. Both requests run in lifecycleScope through the repository, with the
 * loading overlay shown for the length of each call. The reset step reads the email field again
 * when it is submitted.
 */
package com.quaranix.linobotsocial.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityForgotPasswordBinding
import kotlinx.coroutines.launch

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var binding: ActivityForgotPasswordBinding
    private val repository = ApiRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupListeners()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupListeners() {
        binding.sendCodeButton.setOnClickListener {
            val email = binding.emailInput.text.toString().trim()
            if (email.isEmpty()) {
                binding.emailLayout.error = "Veuillez entrer votre email"
                return@setOnClickListener
            }
            binding.emailLayout.error = null
            sendCode(email)
        }

        binding.resetButton.setOnClickListener {
            val email = binding.emailInput.text.toString().trim()
            val code = binding.codeInput.text.toString().trim()
            val newPass = binding.newPasswordInput.text.toString().trim()

            // The check runs after trimming, and the code must be exactly 6 characters, so "12345"
            // or "1234567" is rejected.
            if (code.length != 6) {
                binding.codeLayout.error = "Code invalide"
                return@setOnClickListener
            }
            // The password is trimmed before this check, so "  abc  " counts as 3 characters and
            // fails.
            if (newPass.length < 6) {
                binding.newPasswordLayout.error = "Trop court (min 6)"
                return@setOnClickListener
            }

            // Both errors are cleared only once both checks pass, so an earlier error stays
            // visible until the input is valid.
            binding.codeLayout.error = null
            binding.newPasswordLayout.error = null
            
            resetPassword(email, code, newPass)
        }
    }

    private fun sendCode(email: String) {
        showLoading(true)
        lifecycleScope.launch {
            val result = repository.forgotPassword(email)
            // The overlay is hidden before the result is handled, so it disappears on both success
            // and failure.
            showLoading(false)
            
            result.onSuccess { message ->
                Toast.makeText(this@ForgotPasswordActivity, message, Toast.LENGTH_LONG).show()
                // The reset section appears only after the server accepts the email, and the
                // button is relabelled so that a second tap resends the code.
                binding.resetSection.visibility = View.VISIBLE
                binding.sendCodeButton.text = "Renvoyer le code"
            }.onFailure {
                Toast.makeText(this@ForgotPasswordActivity, "Erreur: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun resetPassword(email: String, code: String, newPass: String) {
        showLoading(true)
        lifecycleScope.launch {
            val result = repository.resetPassword(email, code, newPass)
            showLoading(false)
            
            result.onSuccess {
                Toast.makeText(this@ForgotPasswordActivity, "Mot de passe modifié !", Toast.LENGTH_LONG).show()
                // Closing the screen returns the user to the previous one.
                finish()
            }.onFailure {
                Toast.makeText(this@ForgotPasswordActivity, "Erreur: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showLoading(show: Boolean) {
        binding.loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }
}
