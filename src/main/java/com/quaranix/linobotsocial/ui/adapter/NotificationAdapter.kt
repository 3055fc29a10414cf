/*
 * Renders NotificationData items as read-only rows in a RecyclerView. ListAdapter diffs each
 * submitted list with NotificationDiffCallback, and onBindViewHolder hands each item to
 * ViewHolder.bind, which fills the sender name, message, unread mark and avatar. Rows get no click
 * listeners.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.data.model.NotificationData
import com.quaranix.linobotsocial.databinding.ItemNotificationBinding

/**
 * Lists notifications; an unread one shows the unread mark.
 */
class NotificationAdapter : ListAdapter<NotificationData, NotificationAdapter.ViewHolder>(NotificationDiffCallback()) {

    inner class ViewHolder(private val binding: ItemNotificationBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(notification: NotificationData) {
            binding.displayName.text = notification.fromDisplayName
            binding.content.text = notification.message
            // Both states are set on every bind, so a recycled row never keeps the previous item's
            // mark. GONE also frees the mark's space when the item is read.
            binding.unreadIndicator.visibility = if (notification.isRead) View.GONE else View.VISIBLE

            binding.avatar.loadAvatar(notification.fromAvatarUrl)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class NotificationDiffCallback : DiffUtil.ItemCallback<NotificationData>() {
        /**
         * Rows are matched by id, so an item whose fields change updates in place rather than
         * being removed and re-added.
         */
        override fun areItemsTheSame(oldItem: NotificationData, newItem: NotificationData) = oldItem.id == newItem.id
        /**
         * Uses equals: any changed field of a matched item rebinds its row.
         */
        override fun areContentsTheSame(oldItem: NotificationData, newItem: NotificationData) = oldItem == newItem
    }
}
