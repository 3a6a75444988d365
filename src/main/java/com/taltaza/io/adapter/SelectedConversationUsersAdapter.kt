/*
 * Shows the users chosen so far, each with name, circular avatar and an unselect button. The list
 * lives in an observable property, so any reassignment passes the old and new lists to autoNotify.
 * addUser and removeUser build a new list and assign it back, so the change goes through that
 * path. Tapping the unselect button only reports the user to the UnselectListener and does not
 * change the list here.
 */
package com.taltaza.io.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.util.GlideUrlWithQueryParameter
import kotlin.properties.Delegates
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class SelectedConversationUsersAdapter(
    val context: Context,
    val unselectListener: UnselectListener
) :
    RecyclerView.Adapter<SelectedConversationUsersAdapter.ViewHolder>(), AutoUpdatableAdapter {

    // Every reassignment notifies the adapter of the item changes, matching users by id
    var users: MutableList<ConversationUser> by Delegates.observable(
        mutableListOf()
    ) { _, oldItems, newItems ->
        autoNotify(oldItems, newItems) { o, n -> o.id == n.id }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * Adds to a copy and assigns the copy back. Mutating users in place would skip the observable
     * delegate, so no change would be notified.
     */
    fun addUser(item: ConversationUser) {
        users = users.toMutableList().also {
            it.add(item)
        }
    }

    /**
     * Removes the first element equal to item from a copy. If no element matches, an unchanged
     * copy is still assigned, and autoNotify gets lists with the same content.
     */
    fun removeUser(item: ConversationUser) {
        users = users.toMutableList().also {
            it.remove(item)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]

        holder.userName?.text = "${user.firstName} ${user.lastName}"

        Glide.with(context)
            .load(GlideUrlWithQueryParameter(user.image))
            .apply(
                RequestOptions.circleCropTransform()
                    .override(getDpiTopx(48), getDpiTopx(48))
                    .error(R.drawable.ic_account_gray)
            )
            .into(holder.userPicture)

        // The lambda captures the user bound at this moment. A row rebound to another position
        // gets a new listener that replaces this one.
        holder.unSelectButton.setOnClickListener {
            unselectListener.onUnselect(user)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_selected_user_messages, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userName: TextView? = itemView.findViewById(R.id.userName)
        val userPicture: AppCompatImageView = itemView.findViewById(R.id.userPicture)
        val unSelectButton: ImageView = itemView.findViewById(R.id.unselectButton)
    }

    interface UnselectListener {
        fun onUnselect(item: ConversationUser)
    }
}
