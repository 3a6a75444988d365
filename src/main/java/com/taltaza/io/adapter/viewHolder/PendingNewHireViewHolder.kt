/*
 * Binds one row of the pending new hires list, showing the name, an optional assigned-when text, a
 * cross-faded round avatar and a divider. It offers two tap targets. "Manage invite" opens the
 * invite screen with only the hire. The profile area opens the profile with the hire, its id and
 * `hide_tabbar` set to true. Click listeners are replaced on every bind, so each tap acts on the
 * item currently shown.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.NewHire
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.getAssignedDaysText
import com.taltaza.io.views.activities.NewHireManageInviteActivity
import com.taltaza.io.views.activities.NewHireProfileActivity
import com.taltaza.io.views.activities.NewHiresListActivity
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class PendingNewHireViewHolder(itemView: View, val activity: NewHiresListActivity): GenericAdapter.AbstractViewHolder<NewHire>(itemView) {

    override fun bindItem(item: NewHire) {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.newHireName)?.text = item.fullName()

        // When no assignment date exists, the text is cleared as well as hidden so a recycled row
        // shows no stale value.
        if (item.assignedWhen != null) {
            itemView.findViewById<TextView>(R.id.newHireAssignedWhen)?.visibility = View.VISIBLE
            item.assignedWhen?.let {
              itemView.findViewById<TextView>(R.id.newHireAssignedWhen).text = getAssignedDaysText(context, it)
            }
        } else {
            itemView.findViewById<TextView>(R.id.newHireAssignedWhen)?.text = null
            itemView.findViewById<TextView>(R.id.newHireAssignedWhen)?.visibility = View.GONE
        }

        itemView.findViewById<TextView>(R.id.manageInviteTv).setOnClickListener {
            val intent = Intent(context, NewHireManageInviteActivity::class.java)
            intent.putExtra("new_hire", item)
            context.startActivity(intent)
        }

        itemView.findViewById<ConstraintLayout>(R.id.profileRoot).setOnClickListener {
            val intent = Intent(context, NewHireProfileActivity()::class.java)
            intent.putExtra("new_hire", item)
            intent.putExtra("new_hire_id", item.id)
            intent.putExtra("hide_tabbar", true)
            context.startActivity(intent)
        }

        // The avatar is 48dp, circle-cropped and cross-faded in from the gray placeholder, which
        // also stands in when the load fails.
        Glide.with(context)
            .load(GlideUrlWithQueryParameter(item.imageUrl))
            .apply(RequestOptions()
                .override(getDpiTopx(48), getDpiTopx(48))
                .circleCrop()
                .placeholder(R.drawable.ic_account_gray)
                .error(R.drawable.ic_account_gray)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.findViewById<AppCompatImageView>(R.id.newHireImage))
        // The divider is hidden only when `isLast()` is true, and a null result keeps it visible.
        itemView.findViewById<View>(R.id.dividerNewhire).visibility = if (isLast() == true) View.GONE else View.VISIBLE
    }
}
