/*
 * Holds only the caller id, required since it has no default.
 */
package com.quaranix.linobotsocial.data.model

data class CallRejectRequest(val callerId: String)
