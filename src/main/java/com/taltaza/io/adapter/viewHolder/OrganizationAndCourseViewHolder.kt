/*
 * Renders one entry of a mixed list that holds organization headers, course cards and a manager
 * toolkit card. Every bind first calls `resetUi` to return all toggled views to their hidden or
 * default state, and then the matching branch turns on only what its item needs. A course or
 * manager card shows the selection marker when it matches the course stored in user preferences. A
 * locked course is drawn in grayscale at half opacity with a lock icon and gets no click listener.
 */
package com.taltaza.io.adapter.viewHolder

import android.annotation.SuppressLint
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.getGraph
import com.taltaza.io.models.Course
import com.taltaza.io.models.Organization
import com.taltaza.io.models.OrganizationCourseItem
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

/**
 * Suppresses the lint warning about ignored call results across the whole class.
 */
@SuppressLint("CheckResult")
class OrganizationAndCourseViewHolder(itemView: View): GenericAdapter.AbstractViewHolder<OrganizationCourseItem>(itemView) {

    override fun bindItem(item: OrganizationCourseItem) {

        // Must run before the branches, since they only ever make views visible or add a listener.
        resetUi()

        when (item) {

            is Organization -> {
                itemView.findViewById<CardView>(R.id.courseLayout)?.visibility = View.GONE
                itemView.findViewById<TextView>(R.id.categoryTitle)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.categoryTitle)?.text = item.title
                // A separator is shown above every header except the first row, and a null from
                // `isFirst()` leaves it hidden.
                if (isFirst() == false) {
                    itemView.findViewById<View>(R.id.organizationSeparator)?.visibility = View.VISIBLE
                }
            }

            is Course -> {
                val context = itemView.context
                itemView.findViewById<CardView>(R.id.courseLayout)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.courseTitle)?.text = item.title
                // The type is `Any` so Glide can load either a remote URL or a local drawable, and
                // a null image URL falls back to the placeholder resource.
                val url: Any = if (item.imageUrl != null) GlideUrlWithQueryParameter(item.imageUrl!!) else R.drawable.placeholder
                Glide.with(itemView.context)
                    .load(url)
                    .apply(RequestOptions()
                        .error(R.drawable.placeholder)
                        .transform(CenterCrop(), RoundedCorners(getDpiTopx(9)))
                    )
                    .into(itemView.findViewById<ImageView>(R.id.courseImage))

                if (item.available) {
                    // The badge appears only when progress is exactly 0, so a course at 1%
                    // progress shows none.
                    itemView.findViewById<TextView>(R.id.newBadge)?.visibility = if (item.userProgress == 0) View.VISIBLE else View.GONE

                    val selectedCourse = getGraph(context).userPrefs.course
                    if (selectedCourse?.id == item.id) {
                        itemView.findViewById<View>(R.id.courseSelected)?.visibility = View.VISIBLE
                    }

                    // Only available courses get a click listener, so locked ones keep the null
                    // listener that `resetUi` set.
                    itemView.findViewById<CardView>(R.id.courseLayout)?.setOnClickListener {
                        clickListener?.onClicked(item)
                    }
                } else {
                    showLockedCourseItem()
                }
            }

            is DummyManagerCourse -> {
                itemView.findViewById<CardView>(R.id.courseLayout)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.courseTitle)?.text = itemView.context.getString(R.string.manager_toolkit_title)

                Glide.with(itemView.context)
                    .load(R.drawable.manager_cover)
                    .apply(RequestOptions()
                        .transform(CenterCrop(), RoundedCorners(getDpiTopx(9)))
                    )
                    .into(itemView.findViewById<ImageView>(R.id.courseImage))

                itemView.findViewById<CardView>(R.id.courseLayout)?.setOnClickListener {
                    clickListener?.onClicked(item)
                }

                val context = itemView.context

                val course = getGraph(context).userPrefs.course

                // The card is marked selected only when the stored course has the same id and also
                // a non-null organization id equal to this card's organization. A stored course
                // with a matching id but a different or null organization id leaves the card
                // unmarked.
                course?.let {
                    val organizationId = it.organizationId
                    val dummyOrganizationId = item.organization.id
                    if (it.id == item.id && organizationId != null && organizationId == dummyOrganizationId) {
                        itemView.findViewById<View>(R.id.courseSelected)?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Setting saturation to 0 turns the image gray and alpha 0.5 fades it, and `resetUi` undoes
     * both on the next bind.
     */
    private fun showLockedCourseItem() {
        val matrix = ColorMatrix()
        matrix.setSaturation(0.0f)
        val filter = ColorMatrixColorFilter(matrix)
        itemView.findViewById<ImageView>(R.id.courseImage).colorFilter = filter
        itemView.findViewById<ImageView>(R.id.courseImage).alpha = 0.5f
        itemView.findViewById<ImageView>(R.id.lockedCourseIcon).visibility = View.VISIBLE
    }

    /**
     * `courseLayout`, `courseImage` and `lockedCourseIcon` are looked up without `?.`, so the
     * layout must contain them, while the other views may be absent.
     */
    private fun resetUi() {
        itemView.findViewById<CardView>(R.id.courseLayout).setOnClickListener(null)
        itemView.findViewById<View>(R.id.organizationSeparator)?.visibility = View.GONE
        itemView.findViewById<TextView>(R.id.categoryTitle)?.visibility = View.GONE
        itemView.findViewById<TextView>(R.id.newBadge)?.visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.courseImage).clearColorFilter()
        itemView.findViewById<ImageView>(R.id.courseImage).alpha = 1f
        itemView.findViewById<ImageView>(R.id.lockedCourseIcon).visibility = View.GONE
        itemView.findViewById<View>(R.id.courseSelected)?.visibility = View.GONE
    }
}
