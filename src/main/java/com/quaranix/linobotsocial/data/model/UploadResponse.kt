/*
 * Upload result: a success flag, with url and message both optional and null by default.
 */
package com.quaranix.linobotsocial.data.model

data class UploadResponse(
    val success: Boolean,
    val url: String? = null,
    val message: String? = null
)
