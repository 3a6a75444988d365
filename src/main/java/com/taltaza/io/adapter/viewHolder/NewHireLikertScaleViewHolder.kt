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
import j2.g_2
import j2.u_2
import l2.c_2
import s2.e_2

class NewHireLikertScaleViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus>(
    itemView
) {
    /**
     * Binds title and image, and reports clicks on the whole row through clickListener with the
     * bound item.
     */
    override fun bindItem(item: NewHireCourseStatus) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.name
        if (item.image != null) {
            v1.c_2.t(itemView.context)
                .j(GlideUrlWithQueryParameter(item.image))
                .b(
                    e_2().Y(
                        getDpiTopx(50),
                        getDpiTopx(50)
                    ).a0(R.drawable.placeholder_image_sun)
                        .o(R.drawable.placeholder_image_sun)
                        .o0(
                            g_2(),
                            u_2(getDpiTopx(4))
                        )
                )
                .x(c_2.i())
                .l(
                    itemView.findViewById<AppCompatImageView>(R.id.courseImage)
                )
        } else {
            // With no image no load is started and only the placeholder layout is shown.
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.VISIBLE
        }
        // Set on every bind so the listener holds the current item, not one from an earlier bind
        // of a recycled view.
        itemView.setOnClickListener { clickListener?.onClicked(item) }
    }
}
