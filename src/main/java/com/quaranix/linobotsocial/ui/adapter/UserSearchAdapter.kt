/*
 * Shows User search results as rows with a display name, an @username and an avatar. ListAdapter
 * diffs lists by id and equality, and onBindViewHolder calls bind. Bind sets a row-wide click
 * listener that passes that user to the constructor's onClick.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.data.model.User
import com.quaranix.linobotsocial.databinding.ItemUserSearchBinding

/**
 * Lists users; tapping a row calls onClick with that user.
 */
class UserSearchAdapter(
    private val onClick: (User) -> Unit
) : ListAdapter<User, UserSearchAdapter.ViewHolder>(UserDiffCallback()) {

    inner class ViewHolder(private val binding: ItemUserSearchBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(user: User) {
            binding.tvDisplayName.text = user.displayName
            // A username of alice shows as @alice.
            binding.tvUsername.text = "@${user.username}"

            binding.ivAvatar.loadAvatar(user.avatarUrl)

            // Reset on each bind, so a recycled row reports the user it now shows.
            binding.root.setOnClickListener { onClick(user) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemUserSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class UserDiffCallback : DiffUtil.ItemCallback<User>() {
        /**
         * Identity is the user id; areContentsTheSame uses equals, so changed fields rebind the
         * same row.
         */
        override fun areItemsTheSame(oldItem: User, newItem: User) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: User, newItem: User) = oldItem == newItem
    }
}
