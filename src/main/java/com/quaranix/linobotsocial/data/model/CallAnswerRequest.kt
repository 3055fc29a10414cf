/*
 * Single required field, the caller id, with no default value.
 */
package com.quaranix.linobotsocial.data.model

data class CallAnswerRequest(val callerId: String)
