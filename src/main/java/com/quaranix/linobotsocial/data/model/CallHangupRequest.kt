/*
 * Holds only the recipient id, required since it has no default.
 */
package com.quaranix.linobotsocial.data.model

data class CallHangupRequest(val recipientId: String)
