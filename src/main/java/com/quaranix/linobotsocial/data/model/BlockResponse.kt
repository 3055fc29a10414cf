/*
 * Success flag, message and block state; all three are required, none defaulted.
 */
package com.quaranix.linobotsocial.data.model

data class BlockResponse(
    val success: Boolean,
    val isBlocked: Boolean,
    val message: String
)
