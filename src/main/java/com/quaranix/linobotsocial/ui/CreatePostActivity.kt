/*
 * Lets a signed-in user write a post of up to 500 characters, optionally with one image, and send
 * it through ApiRepository.createPost. onCreate reads the token, username and display name from
 * SessionManager in a coroutine, then wires the toolbar, the image buttons and the submit button.
 * A picked image is previewed at once. On the IO dispatcher it is then decoded, scaled down,
 * JPEG-encoded and wrapped as a base64 data URI, and isImageProcessing blocks submission until
 * that finishes. The submit handler validates text and image state, then createPost shows a
 * loading overlay and closes the screen on success.
 */
package com.quaranix.linobotsocial.ui

import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.repository.ApiRepository
import com.quaranix.linobotsocial.databinding.ActivityCreatePostBinding
import kotlinx.coroutines.launch

/**
 * Activité pour créer un nouveau post
 */
class CreatePostActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityCreatePostBinding
    private lateinit var sessionManager: SessionManager
    private val repository = ApiRepository()
    
    /**
     * Filled by loadUserInfo. A token missing from the session becomes an empty string.
     */
    private var authToken: String = ""
    private var username: String = ""
    private var displayName: String = ""
    
    // Image sélectionnée
    private var selectedImageBase64: String? = null
    /**
     * Set true on the main thread when a picked image starts compressing and false when its result
     * is handled. The submit handler refuses to post while it is true.
     */
    private var isImageProcessing = false  // Track si on compresse

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. GetContent returns null when the user cancels, and then
     * nothing happens.
     */
    private val pickImageLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            try {
                isImageProcessing = true
                binding.submitButton.isEnabled = false
                binding.submitButton.text = "Traitement..."
                
                // Afficher un aperçu immédiat
                binding.imagePreviewCard.visibility = android.view.View.VISIBLE
                binding.addImageButton.visibility = android.view.View.GONE
                binding.imagePreview.setImageURI(uri)
                
                // Compresser en background
                lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    // Decoding and compressing a full-size bitmap runs on the IO dispatcher so it
                    // does not block the UI.
                    val compressedBase64 = compressAndEncodeImage(uri)
                    
                    // The coroutine runs on IO, so view updates and state changes are posted back
                    // to the main thread.
                    runOnUiThread {
                        isImageProcessing = false
                        binding.submitButton.isEnabled = true
                        binding.submitButton.text = "Publier"
                        // Removed while it was compressed: the image stays out of the post.
                        if (binding.imagePreviewCard.visibility != android.view.View.VISIBLE) return@runOnUiThread
                        
                        // A null result means the image could not be read or decoded, so the
                        // preview is rolled back below.
                        if (compressedBase64 != null) {
                            selectedImageBase64 = compressedBase64
                            Toast.makeText(this@CreatePostActivity, "Image prête !", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@CreatePostActivity, "Erreur traitement image", Toast.LENGTH_SHORT).show()
                            // Reset UI
                            selectedImageBase64 = null
                            binding.imagePreviewCard.visibility = android.view.View.GONE
                            binding.addImageButton.visibility = android.view.View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                isImageProcessing = false
                binding.submitButton.isEnabled = true
                binding.submitButton.text = "Publier"
                Toast.makeText(this, "Erreur image: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreatePostBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        sessionManager = SessionManager(this)
        
        loadUserInfo()
        setupToolbar()
        setupSubmitButton()
    }
    
    private fun loadUserInfo() {
        lifecycleScope.launch {
            authToken = sessionManager.getTokenSync() ?: ""
            username = sessionManager.getUsernameSync() ?: ""
            // Falls back to the username when no display name is stored.
            displayName = sessionManager.getDisplayNameSync() ?: username
            
            runOnUiThread {
                binding.displayName.text = displayName
                binding.username.text = "@$username"
            }
        }
    }
    
    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }
    
    private fun setupSubmitButton() {
        // Gestion Image
        setupImageHandling()
        
        binding.submitButton.setOnClickListener {
            // A tap during compression only shows a toast. The post is not sent without its image.
            if (isImageProcessing) {
                Toast.makeText(this, "Veuillez attendre le traitement de l'image...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            val content = binding.postContent.text.toString().trim()
            
            // Vérifier si on a du texte ou une image
            if (content.isEmpty() && selectedImageBase64 == null) {
                binding.contentLayout.error = "Ajoutez du texte ou une image"
                return@setOnClickListener
            }
            
            // The limit applies even when an image is attached. For example, 501 characters after
            // trimming are rejected.
            if (content.length > 500) {
                binding.contentLayout.error = "Maximum 500 caractères"
                return@setOnClickListener
            }
            
            binding.contentLayout.error = null
            createPost(content, selectedImageBase64)
        }
    }
    
    private fun setupImageHandling() {
        binding.addImageButton.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }
        
        binding.removeImageButton.setOnClickListener {
            // Hiding the preview card also tells a still-running compression to discard its
            // result, because its callback checks this visibility.
            selectedImageBase64 = null
            binding.imagePreviewCard.visibility = android.view.View.GONE
            binding.addImageButton.visibility = android.view.View.VISIBLE
        }
    }
    
    private fun compressAndEncodeImage(uri: android.net.Uri): String? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            // decodeStream yields null for data that is not a decodable image.
            if (bitmap == null) return null

            // Redimensionner si trop grand (max 1280px)
            val maxDim = 1280
            var w = bitmap.width
            var h = bitmap.height
            
            // The longer side is capped at 1280 and the aspect ratio is kept. For example,
            // 4000x3000 becomes 1280x960, 1000x2000 becomes 640x1280, and a square 2000x2000 takes
            // the else branch to 1280x1280. Images already within 1280 keep their size.
            if (w > maxDim || h > maxDim) {
                val aspect = w.toFloat() / h.toFloat()
                if (w > h) {
                    w = maxDim
                    h = (w / aspect).toInt()
                } else {
                    h = maxDim
                    w = (h * aspect).toInt()
                }
            }

            val resizedBitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, w, h, true)
            
            val outputStream = java.io.ByteArrayOutputStream()
            // Compresser en JPEG qualité 85%
            resizedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, outputStream)
            val byteArray = outputStream.toByteArray()
            
            // NO_WRAP keeps the base64 text free of line breaks, so it forms one valid data URI.
            // That URI is sent as the post's imageUrl.
            val base64 = android.util.Base64.encodeToString(byteArray, android.util.Base64.NO_WRAP)
            "data:image/jpeg;base64,$base64"
            
        } catch (e: Exception) {
            // Any exception in reading, scaling or encoding returns null. The picker callback then
            // shows an image error and restores the add-image button.
            e.printStackTrace()
            null
        }
    }
    
    private fun createPost(content: String, imageUrl: String?) {
        showLoading(true)
        
        lifecycleScope.launch {
            // The repository returns a Result. Both branches hide the overlay again before
            // reacting.
            val result = repository.createPost(authToken, content, imageUrl)
            
            result.onSuccess { post ->
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@CreatePostActivity, "Post publié !", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }.onFailure { exception ->
                runOnUiThread {
                    showLoading(false)
                    // A failure whose message contains "Payload Too Large" gets a dedicated
                    // message. Any other failure shows its raw message, and the screen stays open
                    // for a retry.
                    val msg = if (exception.message?.contains("Payload Too Large") == true) {
                        "Image trop lourde pour le serveur"
                    } else {
                        "Erreur: ${exception.message}"
                    }
                    Toast.makeText(this@CreatePostActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /**
     * The submit button is disabled while the request runs, so a second tap cannot send the same
     * post twice. It is re-enabled when a failure hides the overlay.
     */
    private fun showLoading(show: Boolean) {
        binding.loadingOverlay.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        binding.submitButton.isEnabled = !show
    }
}
