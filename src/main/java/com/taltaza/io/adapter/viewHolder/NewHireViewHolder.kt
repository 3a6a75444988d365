/*
 * Binds one row of the new hires list, showing the hire's name, an optional first day, a round
 * avatar, a "new" label and an underline. Each bind sets both the shown and the hidden state of
 * every toggled view, so a recycled row keeps nothing from its previous item. Tapping the profile
 * area logs an analytics event, then opens the profile screen with the hire and its id. The
 * companion `currentNewHire` is a single value shared by every holder instance.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltaza.io.PlayerApplication
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getGraph
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.activities.NewHireProfileActivity
import com.taltaza.io.views.activities.NewHiresListActivity
import com.taltaza.io.views.widgets.ThemingTextView
import org.joda.time.DateTime
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class NewHireViewHolder(itemView: View, val activity: NewHiresListActivity): GenericAdapter.AbstractViewHolder<NewHire>(itemView) {

    companion object {
        var currentNewHire: NewHire? = null
    }

    private var isViewExpanded = false

    private var adapter: GenericAdapter<NewHireCourseStatus> =
        GenericAdapter({ view: View -> NewHireCourseStatusViewHolder(view) }, null, layoutIdRes = R.layout.viewholder_new_hire_course_status)

    /**
     * A date such as 5 March 2024 is shown after the localized first day label as "05/03/2024",
     * converted through Joda from the stored value's milliseconds.
     */
    override fun bindItem(item: NewHire) {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.newHireName)?.text = item.fullName()
        if (item.userFirstDay != null) {
            itemView.findViewById<TextView>(R.id.newHireFirstDay).visibility = View.VISIBLE
            item.userFirstDay?.let {
                itemView.findViewById<TextView>(R.id.newHireFirstDay).text = context.getString(R.string.first_day) + " " + DateTime(it.time).toLocalDate().toString("dd/MM/yyyy")
            }
        } else {
            itemView.findViewById<TextView>(R.id.newHireFirstDay).visibility = View.GONE
        }

        // The avatar is requested at 48dp converted to pixels and circle-cropped, and the gray
        // account icon covers both the loading and the failed state.
        Glide.with(context)
            .load(GlideUrlWithQueryParameter(item.imageUrl))
            .apply(RequestOptions()
                .override(getDpiTopx(48), getDpiTopx(48))
                .circleCrop()
                .placeholder(R.drawable.ic_account_gray)
                .error(R.drawable.ic_account_gray)
            )
            .into(itemView.findViewById<AppCompatImageView>(R.id.newHireImage))

        // The listener is replaced on each bind so that a tap always opens the item currently
        // shown in this row.
        itemView.findViewById<ConstraintLayout>(R.id.newHireProfile)?.setOnClickListener {
            getGraph(context).analyticsService.logAnalyticsEvent(context, "open_new_hire_profile")
            val intent = Intent(context, NewHireProfileActivity()::class.java)
            intent.putExtra("new_hire", item)
            intent.putExtra("new_hire_id", item.id)
            context.startActivity(intent)
        }

        // The label is shown only for the hire whose id matches the application-wide last accepted
        // user id.
        if (PlayerApplication.lastAcceptedUserId == item.id) {
            itemView.findViewById<ThemingTextView>(R.id.labelNew).visibleOrGone(true)
        } else {
            itemView.findViewById<ThemingTextView>(R.id.labelNew).visibleOrGone(false, false)
        }

        // `isLast()` is compared with true, so a null result counts as not last and keeps the
        // underline visible.
        itemView.findViewById<View>(R.id.newHireViewHolderUnderline).visibility = if (isLast() == true) View.GONE else View.VISIBLE
    }

}
