/*
 * Binds a course status row that shows the course name, a thumbnail or a placeholder, and a
 * forward arrow for essay answers. Whether the arrow and tap actions are set depends on the item's
 * essay list and on two organization settings read from the user preferences at bind time. When
 * the item has essays and they are allowed, a tap opens EssayActivity with the whole course status
 * object as an intent extra under NEW_HIRE_COURSE_STATUS_KEY.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.onClick
import com.taltaza.io.getGraph
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.Organization
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.activities.EssayActivity
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class NewHireEssayAnswersViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus>(
    itemView
) {
    /**
     * Handles three cases. If essays is null, the arrow is hidden and the tap handler is removed.
     * If essays are allowed, the arrow is shown and the row reports clicks to clickListener. If
     * the essay list is also non-empty, a tap launches EssayActivity. If the list is empty, the
     * arrow is hidden again.
     */
    private fun checkForEssaysVisibilty(itemView: View, item: NewHireCourseStatus) {
        if (item.essays == null) {
            (itemView.findViewById<View>(R.id.forward) as AppCompatImageView?)?.visibility = View.INVISIBLE
            // Clearing the listener stops a recycled row from still acting on a tap for the item
            // it showed before.
            itemView.setOnClickListener(null)
        } else if (isEssayAllowed) {
            (itemView.findViewById<View>(R.id.forward) as AppCompatImageView?)?.visibility = View.VISIBLE
            itemView.setOnClickListener { clickListener?.onClicked(item) }
            item.essays?.let { essays ->
                if (essays.size > 0) {
                    itemView.onClick {
                        val intent = Intent(itemView.context, EssayActivity::class.java)
                        // putExtra accepts the model directly, so NewHireCourseStatus is
                        // Parcelable or Serializable.
                        intent.putExtra(NEW_HIRE_COURSE_STATUS_KEY, item)
                        itemView.context.startActivity(intent)
                    }
                } else {
                    (itemView.findViewById<View>(R.id.forward) as AppCompatImageView?)?.visibility = View.INVISIBLE
                }
            }
        }
    }

    // Essays are shown only when the organization does not hide them and uses manager toolkit version 1
    private val isEssayAllowed: Boolean
        get() {
            // The essay option counts as hidden when hideManagerToolkitOptions contains it. If the
            // organization or the list is null, find yields null and essays are not hidden. The
            // graph is read on every access, not cached.
            val isEssayHidden =
                getGraph(itemView.context).userPrefs.organization?.hideManagerToolkitOptions?.find {
                    it == Organization.ManagerToolkitOptionsEnum.ManagerToolkitOptionEssayQuestions
                } != null
            if (isEssayHidden) {
                return false
            }
           // With no organization this compares null to 1, which gives false.
           return getGraph(itemView.context).userPrefs.organization?.managerToolkitVersion == 1
        }

    override fun bindItem(item: NewHireCourseStatus) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.name
        checkForEssaysVisibilty(itemView, item)
        // A non-null image hides the placeholder. Glide loads the thumbnail at 50dp square,
        // center-cropped with 4dp rounded corners and a crossfade, and shows the sun drawable
        // while loading or on error.
        if (item.image != null) {
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.GONE
            Glide.with(itemView.context)
                .load(GlideUrlWithQueryParameter(item.image))
                .apply(
                    RequestOptions()
                        .override(getDpiTopx(50), getDpiTopx(50))
                        .placeholder(R.drawable.placeholder_image_sun)
                        .error(R.drawable.placeholder_image_sun)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(getDpiTopx(4))
                        )
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(
                    itemView.findViewById<AppCompatImageView>(R.id.courseImage)
                )
        } else {
            // Clearing the image view cancels any pending Glide load for it, so an earlier item's
            // image cannot arrive after the row has switched to the placeholder.
            itemView.findViewById<AppCompatImageView>(R.id.courseImage)?.let { Glide.with(itemView.context).clear(it) }
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Key under which the course status object is put into the EssayActivity intent.
         */
        val NEW_HIRE_COURSE_STATUS_KEY = "course_status_obj"
    }
}
