/*
 * Binds a Likert scale course row with the course name and a thumbnail. It uses the same Glide
 * setup as the other course rows: a 50dp center-cropped image with 4dp rounded corners, a sun
 * drawable for loading and errors, or a visible placeholder layout when there is no image. Every
 * bind also sets a row tap that reports the item to clickListener.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class NewHireLikertScaleViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus>(
    itemView
) {
    override fun bindItem(item: NewHireCourseStatus) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.name
        // The placeholder is hidden only while an image URL exists. The else branch shows it
        // again, so recycled rows always match their current item.
        if (item.image != null) {
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.GONE
            Glide.with(itemView.context)
                .load(GlideUrlWithQueryParameter(item.image))
                .apply(
                    RequestOptions().override(
                        getDpiTopx(50),
                        getDpiTopx(50)
                    ).placeholder(R.drawable.placeholder_image_sun)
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
            // Clearing the image view cancels any pending load into this view, so the previous
            // item's thumbnail does not appear over the placeholder.
            itemView.findViewById<AppCompatImageView>(R.id.courseImage)?.let {
                Glide.with(itemView.context).clear(it)
            }
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.VISIBLE
        }
        // The listener is set on every bind and captures the current item, so a recycled row
        // reports the item it now shows.
        itemView.setOnClickListener { clickListener?.onClicked(item) }
    }
}
