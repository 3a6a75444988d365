/*
 * Shows a list of conversation users as selectable rows, each with the full name, an optional job
 * title, a circular avatar and a checkbox, and adds a letter header wherever the first initial
 * changes from the previous row. Users whose ids are in the already-selected list get a disabled
 * marker instead of a checkbox. The other rows show as checked when their id is in selectedUsers.
 * A checkbox tap is only reported to the CheckListener, and nothing in this class adds ids to
 * selectedUsers or removes them. The setters only swap the lists and notify nothing, so the caller
 * must refresh the adapter afterwards.
 */
package com.taltaza.io.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class SelectableConversationUserAdapter(
    val context: Context,
    val checkListener: CheckListener?
) :
    RecyclerView.Adapter<SelectableConversationUserAdapter.ViewHolder>() {

    private var users: List<ConversationUser> = emptyList()
    /**
     * Ids that decide the checked state of enabled checkboxes. It is read only at bind time, so a
     * change here shows only after the rows are rebound.
     */
    var selectedUsers: MutableList<Long> = mutableListOf()
    /**
     * Ids that get the disabled marker instead of a checkbox. This check wins over selectedUsers.
     */
    private var alreadySelectedUsers: MutableList<Long> = mutableListOf()

    /**
     * Replaces the backing list without a notify call, so the RecyclerView keeps showing stale
     * rows until the caller notifies it.
     */
    fun setUsers(users: List<ConversationUser>) {
        this.users = users
    }

    fun setAlreadySelectedUsers(alreadySelectedUsers: MutableList<Long>) {
        this.alreadySelectedUsers = alreadySelectedUsers
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * Rows are recycled, so every bind first restores the default visibilities. Without this, a
     * reused row could keep a header, checkbox or marker from the user it showed before.
     */
    private fun resetUi(holder: ViewHolder) {
        holder.jobTitle?.visibility = View.VISIBLE
        holder.separatorLine.visibility = View.VISIBLE
        holder.initialSeparator.visibility = View.GONE
        holder.checkButton.visibility = View.GONE
        holder.disabledCheckButton.visibility = View.GONE
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        resetUi(holder)

        val user = users[position]

        holder.userName?.text = "${user.firstName} ${user.lastName}"

        // A null or empty title hides the view. Otherwise it shows the title again, after resetUi
        // has made it visible.
        if (user.jobTitle.isNullOrEmpty()) {
            holder.jobTitle?.visibility = View.GONE
        } else {
            holder.jobTitle?.text = user.jobTitle
        }

        // Loads the avatar cropped to a circle at 48dp square, falling back to the gray account
        // icon if the load fails.
        Glide.with(context)
            .load(GlideUrlWithQueryParameter(user.image))
            .apply(
                RequestOptions.circleCropTransform()
                    .override(getDpiTopx(48), getDpiTopx(48))
                    .error(R.drawable.ic_account_gray)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.userPicture)

        //displaying separator with first name as initials
        if (position == 0 || users[position - 1].firstName.substring(0, 1)
                .toLowerCase() != user.firstName.substring(0, 1).toLowerCase()
        ) {
            // The letters are compared in lower case and shown in upper case. For example,
            // firstNames "anna", "Adam", "Ben" give an "A" header at row 0, none at row 1 and "B"
            // at row 2.
            holder.initialSeparator.text = user.firstName.substring(0, 1).toUpperCase()
            holder.initialSeparator.visibility = View.VISIBLE
        }

        // Exactly one of the two controls becomes visible, because resetUi hid both.
        if (alreadySelectedUsers.contains(user.id)) {
            holder.disabledCheckButton.visibility = View.VISIBLE
        } else {
            holder.checkButton.visibility = View.VISIBLE
            holder.checkButton.isChecked = selectedUsers.any { it == user.id }

            // On a click the CheckBox has already toggled itself, so isChecked here is the new
            // state that gets passed to the listener.
            holder.checkButton.setOnClickListener {
                if (holder.checkButton.isChecked) {
                    holder.checkListener?.onChecked(user, true)
                } else {
                    holder.checkListener?.onChecked(user, false)
                }
            }
        }

        // The final row hides its divider line. Every other row keeps it, because resetUi set it
        // visible.
        if (position == users.size - 1) {
            holder.separatorLine.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.select_user_item, parent, false)
        return ViewHolder(view, checkListener)
    }

    /**
     * The name and job title views are nullable, so binding skips them if the layout lacks those
     * ids. The other views must exist in the layout.
     */
    class ViewHolder(itemView: View, val checkListener: CheckListener?) :
        RecyclerView.ViewHolder(itemView) {
        val userName: TextView? = itemView.findViewById(R.id.userName)
        val jobTitle: TextView? = itemView.findViewById(R.id.jobTitle)
        val initialSeparator: TextView = itemView.findViewById(R.id.initialSeparator)
        val separatorLine: View = itemView.findViewById(R.id.separatorLine)
        val userPicture: ImageView = itemView.findViewById(R.id.userPicture)
        val checkButton: CheckBox = itemView.findViewById(R.id.checkButtonView)
        val disabledCheckButton: ImageView = itemView.findViewById(R.id.disabledCheckButtonView)
    }

    interface CheckListener {
        fun onChecked(item: ConversationUser, isChecked: Boolean)
    }
}
