/*
 * Shows blocked users as rows with name, handle and avatar, and passes taps to two callbacks with
 * that row's User. The unblock button calls onUnblockClick, and a tap elsewhere on the row calls
 * onUserClick. Submitted lists are diffed by UserDiffCallback before rows are rebound.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.model.User
import com.quaranix.linobotsocial.databinding.ItemBlockedUserBinding

class BlockedUserAdapter(
    private val onUnblockClick: (User) -> Unit,
    private val onUserClick: (User) -> Unit
) : ListAdapter<User, BlockedUserAdapter.ViewHolder>(UserDiffCallback()) {

    inner class ViewHolder(private val binding: ItemBlockedUserBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(user: User) {
            binding.displayName.text = user.displayName
            binding.username.text = "@${user.username}"

            // An empty avatarUrl skips the network load and shows the placeholder directly.
            // Loading in both branches also replaces any image a recycled holder still shows, and
            // a failed load falls back to the same placeholder.
            if (user.avatarUrl.isNotEmpty()) {
                binding.avatar.load(user.avatarUrl) {
                    crossfade(true)
                    placeholder(R.drawable.bg_avatar_placeholder)
                    error(R.drawable.bg_avatar_placeholder)
                    transformations(CircleCropTransformation())
                }
            } else {
                binding.avatar.load(R.drawable.bg_avatar_placeholder) {
                    transformations(CircleCropTransformation())
                }
            }

            // Listeners are reset on every bind so they capture the current user, not one from an
            // earlier use of this holder.
            binding.btnUnblock.setOnClickListener { onUnblockClick(user) }
            binding.root.setOnClickListener { onUserClick(user) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemBlockedUserBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Identity is the id and content is User's equals, so an edited user is rebound in place
     * rather than removed and reinserted.
     */
    class UserDiffCallback : DiffUtil.ItemCallback<User>() {
        override fun areItemsTheSame(oldItem: User, newItem: User) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: User, newItem: User) = oldItem == newItem
    }
}
