/*
 * Opens a chat with the profiled user from ProfileActivity, but first fetches that user by id to
 * check the block state. If you have blocked the user, a toast asks you to unblock them and no
 * chat opens.
 */
package com.quaranix.linobotsocial.ui

import android.widget.Toast

internal class ProfileChatOpener(private val activity: ProfileActivity) {
    suspend fun openChat() {
        activity.repository.getUserById(activity.profileUserId).onSuccess { user ->
            if (user.isBlockedByYou) {
                Toast.makeText(activity, "Débloquez l'utilisateur pour envoyer un message", Toast.LENGTH_SHORT).show()
                // This return ends openChat itself, so no intent is built.
                return
            }

            // An empty conversationId is passed. The name comes from the shown username without
            // its "@", so "@bob" becomes "bob".
            val intent = ChatActivity.newIntent(
                activity,
                conversationId = "",
                recipientUsername = activity.binding.username.text.toString().removePrefix("@"),
                recipientId = activity.profileUserId
            )
            activity.startActivity(intent)
        }
    }
}
