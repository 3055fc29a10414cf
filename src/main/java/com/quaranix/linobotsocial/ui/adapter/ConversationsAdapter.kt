/*
 * Shows conversations and groups in one list and handles direct chats and groups differently in
 * bind. A group row takes its title from lastMessage and shows a fixed group icon. A direct chat
 * shows the other participant's name and avatar. Taps always go to onConversationClick. Long
 * presses are reported, and consumed, only for groups. Rows are matched by conversation id when a
 * new list is submitted.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.model.Conversation
import com.quaranix.linobotsocial.databinding.ItemConversationBinding

/**
 * Lists conversations and groups. A tap calls onConversationClick; a long press calls
 * onGroupLongPress, for groups only.
 */
class ConversationsAdapter(
    private val currentUserId: String?,
    private val onConversationClick: (Conversation) -> Unit,
    private val onGroupLongPress: (Conversation) -> Unit
) : ListAdapter<Conversation, ConversationsAdapter.ViewHolder>(ConversationDiffCallback()) {

    inner class ViewHolder(private val binding: ItemConversationBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(conversation: Conversation) {
            if (conversation.isGroup) {
                // MessagesActivity puts the group's name in its lastMessage sender fields.
                binding.tvUsername.text = conversation.lastMessage?.senderDisplayName ?: ""
                // The drawable is loaded through Coil so it replaces any avatar request left on a
                // recycled row.
                binding.ivAvatar.load(R.drawable.ic_group)
            } else {
                // The other participant is the first one that is not the current user.
                val other = conversation.participantDetails?.firstOrNull { it.id != currentUserId }
                    ?: conversation.participantDetails?.firstOrNull()
                // The name falls back from display name to username to an empty string.
                binding.tvUsername.text = other?.displayName ?: other?.username ?: ""
                binding.ivAvatar.loadAvatar(other?.avatarUrl)
            }

            binding.tvLastMessage.text = conversation.lastMessage?.content ?: ""

            // The count text is always set, but the badge is hidden at zero. For example, 3 shows
            // "3" and 0 shows nothing.
            binding.tvUnreadBadge.text = conversation.unreadCount.toString()
            binding.tvUnreadBadge.visibility = if (conversation.unreadCount > 0) View.VISIBLE else View.GONE

            binding.root.setOnClickListener { onConversationClick(conversation) }
            binding.root.setOnLongClickListener {
                if (conversation.isGroup) onGroupLongPress(conversation)
                // Returning false for a direct chat leaves the long press unconsumed.
                conversation.isGroup
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class ConversationDiffCallback : DiffUtil.ItemCallback<Conversation>() {
        override fun areItemsTheSame(oldItem: Conversation, newItem: Conversation) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Conversation, newItem: Conversation) = oldItem == newItem
    }
}
