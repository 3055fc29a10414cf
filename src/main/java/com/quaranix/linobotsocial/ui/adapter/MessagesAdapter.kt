/*
 * Shows a conversation's messages with two row layouts, chosen by comparing each sender with the
 * viewer's id. Both layouts are served by one view holder class, which is built from each
 * binding's text and image views. Each bind sets both views' visibility so recycled rows don't
 * keep the previous message's content. Lists are diffed by message id.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.quaranix.linobotsocial.data.model.Message
import com.quaranix.linobotsocial.databinding.ItemMessageReceivedBinding
import com.quaranix.linobotsocial.databinding.ItemMessageSentBinding

/**
 * Messages sent by currentUserId use the sent row, all others the received row. An empty
 * currentUserId therefore shows every message as received.
 */
class MessagesAdapter(
    private val currentUserId: String
) : ListAdapter<Message, MessagesAdapter.MessageViewHolder>(MessageDiffCallback()) {

    companion object {
        /**
         * These values only need to differ, since getItemViewType returns them and
         * onCreateViewHolder compares against them.
         */
        private const val TYPE_SENT = 1
        private const val TYPE_RECEIVED = 2
    }

    /**
     * The holder takes the views directly, so sent and received bindings of different generated
     * types can share it.
     */
    class MessageViewHolder(
        root: View,
        private val tvMessage: TextView,
        private val ivMessageImage: ImageView
    ) : RecyclerView.ViewHolder(root) {

        fun bind(message: Message) {
            // An image-only message has no text, so its bubble text is hidden.
            tvMessage.text = message.content
            // Empty text hides the text view, so a message that is only an image shows no empty
            // bubble.
            tvMessage.visibility = if (message.content.isNotEmpty()) View.VISIBLE else View.GONE

            // Both null and empty URLs hide the image. Visibility is set in both branches so a
            // recycled row never keeps an old picture.
            if (!message.imageUrl.isNullOrEmpty()) {
                ivMessageImage.visibility = View.VISIBLE
                ivMessageImage.load(message.imageUrl) { crossfade(true) }
            } else {
                ivMessageImage.visibility = View.GONE
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // This compares the sender id with currentUserId exactly, so it depends only on the id
        // given at construction.
        return if (getItem(position).senderId == currentUserId) TYPE_SENT else TYPE_RECEIVED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_SENT gets the received layout.
        return if (viewType == TYPE_SENT) {
            val binding = ItemMessageSentBinding.inflate(inflater, parent, false)
            MessageViewHolder(binding.root, binding.tvMessage, binding.ivMessageImage)
        } else {
            val binding = ItemMessageReceivedBinding.inflate(inflater, parent, false)
            MessageViewHolder(binding.root, binding.tvMessage, binding.ivMessageImage)
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class MessageDiffCallback : DiffUtil.ItemCallback<Message>() {
        override fun areItemsTheSame(oldItem: Message, newItem: Message) = oldItem.id == newItem.id
        /**
         * Contents use Message's own equality, so an edited message with the same id rebinds in
         * place.
         */
        override fun areContentsTheSame(oldItem: Message, newItem: Message) = oldItem == newItem
    }
}
