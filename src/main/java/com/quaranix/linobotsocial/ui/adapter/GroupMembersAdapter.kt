/*
 * Lays out one row per member of a group and decides each row's buttons from the admins list and
 * the viewer's id. It keeps references to the caller's lists rather than copies, so the caller
 * changes them and then notifies. No diffing is done here. Every button only passes its member to
 * a callback, leaving the server call and the list update to the caller.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quaranix.linobotsocial.data.model.User
import com.quaranix.linobotsocial.databinding.ItemGroupMemberBinding

/**
 * Shows the lists it is given, which the caller refills in place and then notifies. The viewer's
 * own row offers only "leave"; an admin viewer gets promote or demote and kick on the other rows;
 * a plain member gets no button on them.
 */
class GroupMembersAdapter(
    private val members: List<User>,
    private val admins: List<String>,
    private val currentUserId: String?,
    private val onPromote: (User) -> Unit,
    private val onDemote: (User) -> Unit,
    private val onKick: (User) -> Unit,
    private val onLeave: (User) -> Unit
) : RecyclerView.Adapter<GroupMembersAdapter.ViewHolder>() {

    inner class ViewHolder(private val binding: ItemGroupMemberBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(user: User) {
            val isSelf = user.id == currentUserId
            // A null currentUserId matches neither an admin nor the row's member, so such a viewer
            // sees no buttons on any row.
            val viewerIsAdmin = admins.contains(currentUserId)
            val memberIsAdmin = admins.contains(user.id)

            binding.tvMemberName.text = user.displayName
            // The status label reads the same admins list as the button choice, so the two always
            // agree.
            binding.tvStatus.text = if (memberIsAdmin) "Admin" else "Membre"

            binding.ivMemberAvatar.loadAvatar(user.avatarUrl)

            binding.btnLeave.visibility = if (isSelf) View.VISIBLE else View.GONE
            // For an admin viewer, a non-admin member shows promote and kick, and an admin member
            // shows demote and kick.
            binding.btnPromote.visibility = if (!isSelf && viewerIsAdmin && !memberIsAdmin) View.VISIBLE else View.GONE
            binding.btnDemote.visibility = if (!isSelf && viewerIsAdmin && memberIsAdmin) View.VISIBLE else View.GONE
            binding.btnKick.visibility = if (!isSelf && viewerIsAdmin) View.VISIBLE else View.GONE

            // All four listeners are set even on hidden buttons. Only visibility decides what can
            // be tapped.
            binding.btnLeave.setOnClickListener { onLeave(user) }
            binding.btnPromote.setOnClickListener { onPromote(user) }
            binding.btnDemote.setOnClickListener { onDemote(user) }
            binding.btnKick.setOnClickListener { onKick(user) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemGroupMemberBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(members[position])
    }

    /**
     * The count follows members. The admins list only affects labels and buttons.
     */
    override fun getItemCount() = members.size
}
