/*
 * Shows UserData rows for moderation, each with role badges and action buttons whose labels,
 * colors and enabled state follow the user's flags. Submitted lists are diffed with
 * UserDiffCallback, and onBindViewHolder hands each item to UserViewHolder.bind. Taps go to the
 * six constructor callbacks with the row's UserData. The adapter only displays, and a change shows
 * once an updated list is submitted. Founder rows get a locked layout: ban, suspend and admin are
 * disabled and delete is hidden.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.R
import com.quaranix.linobotsocial.data.model.UserData
import com.quaranix.linobotsocial.databinding.ItemAdminUserBinding

class AdminUserAdapter(
    private val onBanClick: (UserData) -> Unit,
    private val onSuspendClick: (UserData) -> Unit,
    private val onVerifyClick: (UserData) -> Unit,
    private val onAdminClick: (UserData) -> Unit,
    private val onDevClick: (UserData) -> Unit,
    private val onDeleteClick: (UserData) -> Unit
) : ListAdapter<UserData, AdminUserAdapter.UserViewHolder>(UserDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the item layout's parameters resolve against it.
        val binding = ItemAdminUserBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return UserViewHolder(binding)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class UserViewHolder(
        private val binding: ItemAdminUserBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Every view is set on each call, since holders are recycled and may last have shown
         * another user. The click lambdas capture this call's user, so rebinding also retargets
         * the callbacks.
         */
        fun bind(user: UserData) {
            val context = binding.root.context

            binding.displayName.text = user.displayName
            binding.username.text = "@${user.username}"
            binding.postsCount.text = "${user.postsCount} posts"

            binding.avatar.loadAvatar(user.avatarUrl)

            binding.founderBadge.visibility = if (user.isFounder) View.VISIBLE else View.GONE
            binding.developerBadge.visibility = if (user.isDeveloper) View.VISIBLE else View.GONE
            binding.verifiedBadge.visibility = if (user.isVerified) View.VISIBLE else View.GONE
            // A founder who is also an admin shows only the founder badge; isAdmin=true with
            // isFounder=true gives GONE here.
            binding.adminBadge.visibility = if (user.isAdmin && !user.isFounder) View.VISIBLE else View.GONE
            binding.bannedBadge.visibility = if (user.isBanned) View.VISIBLE else View.GONE
            // Banned outranks suspended: isSuspended=true with isBanned=true shows only the banned
            // badge.
            binding.suspendedBadge.visibility = if (user.isSuspended && !user.isBanned) View.VISIBLE else View.GONE

            // Founder rows lock ban, suspend and admin at half opacity, while verify and dev stay
            // usable.
            if (user.isFounder) {
                binding.banButton.isEnabled = false
                binding.banButton.text = "👑 Fondateur"
                binding.banButton.alpha = 0.5f
                binding.suspendButton.isEnabled = false
                binding.suspendButton.alpha = 0.5f
                binding.adminButton.isEnabled = false
                binding.adminButton.alpha = 0.5f

                setupVerifyButton(user, context)
                setupDevButton(user, context)
            } else {
                // Re-enabling and restoring full opacity undoes the locked state a recycled holder
                // may carry from a founder row.
                binding.banButton.isEnabled = true
                binding.banButton.alpha = 1.0f

                if (user.isBanned) {
                    binding.banButton.text = "Débannir"
                    binding.banButton.setTextColor(context.getColor(R.color.success))
                    binding.banButton.setStrokeColorResource(R.color.success)
                } else {
                    binding.banButton.text = "Bannir"
                    binding.banButton.setTextColor(context.getColor(R.color.error))
                    binding.banButton.setStrokeColorResource(R.color.error)
                }

                // Suspension cannot be changed while the user is banned: the button is disabled
                // and dimmed, though its label still follows isSuspended.
                binding.suspendButton.isEnabled = !user.isBanned
                binding.suspendButton.alpha = if (!user.isBanned) 1.0f else 0.5f

                if (user.isSuspended) {
                    binding.suspendButton.text = "Lever"
                    binding.suspendButton.setTextColor(context.getColor(R.color.success))
                    binding.suspendButton.setStrokeColorResource(R.color.success)
                } else {
                    binding.suspendButton.text = "Suspendre"
                    binding.suspendButton.setTextColor(context.getColor(R.color.warning))
                    binding.suspendButton.setStrokeColorResource(R.color.warning)
                }

                setupVerifyButton(user, context)
                setupDevButton(user, context)
                setupAdminButton(user, context)
            }

            // The listener repeats the founder check, so onBanClick is not called for a founder
            // even if the button's enabled flag were changed.
            binding.banButton.setOnClickListener {
                if (!user.isFounder) onBanClick(user)
            }

            // Same gate as the disabled state above: no suspend callback for founders or banned
            // users.
            binding.suspendButton.setOnClickListener {
                if (!user.isFounder && !user.isBanned) onSuspendClick(user)
            }

            // Verify and dev have no guard and fire for every user, founders included.
            binding.verifyButton.setOnClickListener {
                onVerifyClick(user)
            }

            binding.devButton.setOnClickListener {
                onDevClick(user)
            }

            binding.adminButton.setOnClickListener {
                if (!user.isFounder) onAdminClick(user)
            }

            // Supprimer l'utilisateur
            binding.deleteUserButton.visibility = if (user.isFounder) View.GONE else View.VISIBLE
            // No founder check here; founders are covered by hiding the button instead.
            binding.deleteUserButton.setOnClickListener {
                onDeleteClick(user)
            }
        }

        /**
         * Each setup helper sets enabled, opacity, label and colors unconditionally, so a recycled
         * button keeps none of another user's state. A set flag turns the button into a removal
         * action in the neutral color.
         */
        private fun setupVerifyButton(user: UserData, context: android.content.Context) {
            binding.verifyButton.isEnabled = true
            binding.verifyButton.alpha = 1.0f
            if (user.isVerified) {
                binding.verifyButton.text = "Retirer ✅"
                binding.verifyButton.setTextColor(context.getColor(R.color.on_surface_variant))
                binding.verifyButton.setStrokeColorResource(R.color.on_surface_variant)
            } else {
                binding.verifyButton.text = "Certifier"
                binding.verifyButton.setTextColor(context.getColor(R.color.success))
                binding.verifyButton.setStrokeColorResource(R.color.success)
            }
        }

        private fun setupDevButton(user: UserData, context: android.content.Context) {
            binding.devButton.isEnabled = true
            binding.devButton.alpha = 1.0f
            if (user.isDeveloper) {
                binding.devButton.text = "Retirer 💻"
                binding.devButton.setTextColor(context.getColor(R.color.on_surface_variant))
                binding.devButton.setStrokeColorResource(R.color.on_surface_variant)
            } else {
                binding.devButton.text = "Dev"
                binding.devButton.setTextColor(context.getColor(R.color.primary))
                binding.devButton.setStrokeColorResource(R.color.primary)
            }
        }

        private fun setupAdminButton(user: UserData, context: android.content.Context) {
            binding.adminButton.isEnabled = true
            binding.adminButton.alpha = 1.0f
            if (user.isAdmin) {
                binding.adminButton.text = "Retirer 🛡️"
                binding.adminButton.setTextColor(context.getColor(R.color.on_surface_variant))
                binding.adminButton.setStrokeColorResource(R.color.on_surface_variant)
            } else {
                binding.adminButton.text = "Admin"
                binding.adminButton.setTextColor(context.getColor(R.color.primary))
                binding.adminButton.setStrokeColorResource(R.color.primary)
            }
        }
    }

    /**
     * Rows are matched by id, so a user whose fields change keeps its row and is only rebound;
     * content comparison uses UserData's equals.
     */
    class UserDiffCallback : DiffUtil.ItemCallback<UserData>() {
        override fun areItemsTheSame(oldItem: UserData, newItem: UserData) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: UserData, newItem: UserData) = oldItem == newItem
    }
}
