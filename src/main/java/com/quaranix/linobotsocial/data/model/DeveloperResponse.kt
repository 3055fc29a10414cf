package com.quaranix.linobotsocial.data.model

/**
 * MODELO DE RESPONSE: DeveloperResponse
 */
data class DeveloperResponse(
    val success: Boolean,
    val message: String? = null,
    val isDeveloper: Boolean = false
)
