/*
 * Holds a success flag, optional text and a notification list that is empty when not given.
 */
package com.quaranix.linobotsocial.data.model

data class NotificationsResponse(
    val success: Boolean,
    val message: String? = null,
    val notifications: List<NotificationData> = emptyList()
)
