package com.quaranix.linobotsocial.data.model

// Pedir llamada al backend
data class CallRequest(val recipientId: String, val type: String = "audio")
