/*
 * Binds Post items to feed rows and routes taps back to the screen through the six constructor
 * callbacks. ListAdapter diffs submitted lists by id and equality, and onBindViewHolder calls
 * PostViewHolder.bind. That method fills the text, like state, role badge, avatar and optional
 * image, then sets listeners that capture the post of that bind. Every bind resets each visibility
 * and listener, so a recycled row keeps nothing from its previous post.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.model.Post
import com.quaranix.linobotsocial.databinding.ItemPostBinding

/**
 * Lists posts. Each tap passes the bound Post to its callback; the options button also passes the
 * tapped view so the caller can anchor a menu to it.
 */
class PostAdapter(
    private val onLikeClick: (Post) -> Unit,
    private val onCommentClick: (Post) -> Unit,
    private val onShareClick: (Post) -> Unit,
    private val onAuthorClick: (Post) -> Unit,
    private val onPostClick: (Post) -> Unit,
    private val onOptionsClick: (Post, View) -> Unit
) : ListAdapter<Post, PostAdapter.PostViewHolder>(PostDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        return PostViewHolder(
            ItemPostBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class PostViewHolder(private val binding: ItemPostBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(post: Post) {
            binding.displayName.text = post.authorDisplayName
            // A username of lino shows as @lino.
            binding.username.text = "@${post.authorUsername}"
            binding.timeAgo.text = post.timeAgo
            binding.postContent.text = post.content
            // A zero count shows an empty label, as on the post detail screen.
            binding.likeCount.text = if (post.likesCount > 0) post.likesCount.toString() else ""
            binding.commentCount.text = if (post.commentsCount > 0) post.commentsCount.toString() else ""
            // A filled heart marks a post the current user has liked; otherwise the outline is
            // shown.
            binding.likeIcon.setImageResource(
                if (post.isLikedByCurrentUser) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline
            )

            // Same priority as PostDetailActivity: founder, developer, admin, then verified.
            val badgeRes = when {
                post.authorIsFounder -> R.drawable.ic_badge_founder
                post.authorIsDeveloper -> R.drawable.ic_badge_developer
                post.authorIsAdmin -> R.drawable.ic_badge_admin
                post.authorIsVerified -> R.drawable.ic_badge_verified
                else -> 0
            }
            // Zero is the no-role marker from the when above, so an author with no role has the
            // badge hidden rather than left showing an earlier row's icon.
            if (badgeRes != 0) {
                binding.verifiedBadge.setImageResource(badgeRes)
                binding.verifiedBadge.visibility = View.VISIBLE
            } else {
                binding.verifiedBadge.visibility = View.GONE
            }

            binding.avatar.loadAvatar(post.authorAvatarUrl)

            // The image is a URL or a base64 data URI, decoded as on the post detail screen.
            if (post.imageUrl.isNotEmpty()) {
                binding.postImage.visibility = View.VISIBLE
                // For a data URI only the text after the first comma is decoded, so a value of the
                // form data:image/png;base64,<payload> yields the bytes of <payload>.
                val imageData = if (post.imageUrl.startsWith("data:image")) {
                    try {
                        Base64.decode(post.imageUrl.substringAfter(","), Base64.DEFAULT)
                    } catch (e: Exception) {
                        // Malformed base64 makes Base64.decode throw; the bind then goes on with
                        // null as the data instead of failing. The image view stays visible.
                        null
                    }
                } else {
                    // Any other non-empty value goes to Coil unchanged, as a URL string.
                    post.imageUrl
                }
                binding.postImage.load(imageData) { crossfade(true) }
            } else {
                binding.postImage.visibility = View.GONE
            }

            // Listeners are set again on each bind, so the lambdas capture the post now shown and
            // not the one a recycled row held before.
            binding.likeButton.setOnClickListener { onLikeClick(post) }
            binding.commentButton.setOnClickListener { onCommentClick(post) }
            binding.shareButton.setOnClickListener { onShareClick(post) }
            binding.avatar.setOnClickListener { onAuthorClick(post) }
            // The avatar and the display name both open the author.
            binding.displayName.setOnClickListener { onAuthorClick(post) }
            // it is the tapped options view, passed on so the caller can anchor its menu there.
            binding.moreOptions.setOnClickListener { onOptionsClick(post, it) }
            binding.root.setOnClickListener { onPostClick(post) }
        }
    }

    class PostDiffCallback : DiffUtil.ItemCallback<Post>() {
        /**
         * Same rule as the other adapters: identity by id, and a change to any field triggers a
         * rebind.
         */
        override fun areItemsTheSame(oldItem: Post, newItem: Post) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Post, newItem: Post) = oldItem == newItem
    }
}
