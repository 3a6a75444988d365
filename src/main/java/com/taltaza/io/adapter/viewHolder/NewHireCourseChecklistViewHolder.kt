/*
 * Binds a NewHireCourseStatus to a row that shows the course name and either a thumbnail or a
 * placeholder view. A tap first logs the "open_new_hire_checklist" analytics event through the
 * object from getGraph. It then starts NewHireCheckListActivity with the whole item attached as an
 * extra.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.taltaza.io.getGraph
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.activities.NewHireCheckListActivity

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import com.bumptech.glide.Glide

import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class NewHireCourseChecklistViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus>(itemView) {

    override fun bindItem(item: NewHireCourseStatus) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.name
        // When there is an image, the placeholder is hidden. The image is loaded at 50 dp,
        // centre-cropped, rounded with 4 dp corners and cross-faded in, with the sun drawable
        // shown while loading and on error.
        if(item.image != null) {
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.GONE
            Glide.with(itemView.context).load(GlideUrlWithQueryParameter(item.image))
                    .apply(RequestOptions().override(50.getDpiTopx(), 50.getDpiTopx())
                            .placeholder(R.drawable.placeholder_image_sun).error(R.drawable.placeholder_image_sun)
                            .transform(CenterCrop(), RoundedCorners(4.getDpiTopx())))
                    .transition(DrawableTransitionOptions.withCrossFade()).into(itemView.findViewById<AppCompatImageView>(R.id.courseImage))
        } else {
            // Clearing the ImageView cancels any Glide load still pending from an earlier bind, so
            // a recycled row does not later show another course's image over its placeholder.
            itemView.findViewById<AppCompatImageView>(R.id.courseImage)?.let { Glide.with(itemView.context).clear(it) }
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.VISIBLE
        }

        // The listener captures this bind's item, and binding again replaces it, so a tap always
        // opens the course currently shown.
        itemView.setOnClickListener {
            val context = itemView.context
            // The event is logged before the activity starts.
            getGraph(context).analyticsService.logAnalyticsEvent(context, "open_new_hire_checklist")
            val intent = Intent(context, NewHireCheckListActivity()::class.java)
            // The receiving activity has to read the item under this same key,
            // "new_hire_course_status".
            intent.putExtra("new_hire_course_status", item)
            context.startActivity(intent)
        }
    }
}
