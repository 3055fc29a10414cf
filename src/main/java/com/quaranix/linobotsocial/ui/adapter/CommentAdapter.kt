/*
 * Binds each comment's author, time, text and like state to a row. It hands like and profile taps
 * back to the owner through the two callbacks. ListAdapter diffs the lists the owner submits,
 * matching rows by comment id.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.model.Comment
import com.quaranix.linobotsocial.databinding.ItemCommentBinding

/**
 * Lists a post's comments. The like button calls onLikeClick; the avatar and the name call
 * onProfileClick.
 */
class CommentAdapter(
    private val onLikeClick: (Comment) -> Unit,
    private val onProfileClick: (Comment) -> Unit
) : ListAdapter<Comment, CommentAdapter.ViewHolder>(CommentDiffCallback()) {

    inner class ViewHolder(private val binding: ItemCommentBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(comment: Comment) {
            binding.displayName.text = comment.authorDisplayName
            binding.timeAgo.text = comment.timeAgo
            binding.commentContent.text = comment.content
            // A count of zero leaves the text empty rather than showing 0.
            binding.likeCount.text = if (comment.likesCount > 0) comment.likesCount.toString() else ""
            // The icon is set on every bind, so a recycled row never keeps the previous comment's
            // heart.
            binding.likeIcon.setImageResource(
                if (comment.isLikedByCurrentUser) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline
            )

            binding.avatar.loadAvatar(comment.authorAvatarUrl)

            // Listeners are reattached on each bind so a recycled row reports the comment it now
            // shows.
            binding.likeButton.setOnClickListener { onLikeClick(comment) }
            binding.avatar.setOnClickListener { onProfileClick(comment) }
            binding.displayName.setOnClickListener { onProfileClick(comment) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemCommentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class CommentDiffCallback : DiffUtil.ItemCallback<Comment>() {
        override fun areItemsTheSame(oldItem: Comment, newItem: Comment) = oldItem.id == newItem.id
        /**
         * Contents are compared with Comment's own equality. A change in likes or liked state
         * under the same id rebinds that row.
         */
        override fun areContentsTheSame(oldItem: Comment, newItem: Comment) = oldItem == newItem
    }
}
