/*
 * Carries a verification result whose isVerified stays false unless set.
 */
package com.quaranix.linobotsocial.data.model

data class VerifyResponse(
    val success: Boolean,
    val message: String? = null,
    val isVerified: Boolean = false
)
