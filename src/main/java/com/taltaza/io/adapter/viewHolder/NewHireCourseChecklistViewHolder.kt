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

import j2.g_2
import j2.u_2

import v1.c_2

import s2.e_2

class NewHireCourseChecklistViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus>(itemView) {

    override fun bindItem(item: NewHireCourseStatus) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.name
        // Without an image the load is skipped and the placeholder view is shown instead.
        if(item.image != null) {
            c_2.t(itemView.context).j(GlideUrlWithQueryParameter(item.image))
                    .b(e_2().Y(50.getDpiTopx(), 50.getDpiTopx())
                            .a0(R.drawable.placeholder_image_sun).o(R.drawable.placeholder_image_sun)
                            .o0(g_2(), u_2(4.getDpiTopx())))
                    .x(l2.c_2.i()).l(itemView.findViewById<AppCompatImageView>(R.id.courseImage))
        } else {
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.VISIBLE
        }

        itemView.setOnClickListener {
            val context = itemView.context
            // The event is logged on every tap, before the activity starts.
            getGraph(context).analyticsService.logAnalyticsEvent(context, "open_new_hire_checklist")
            val intent = Intent(context, NewHireCheckListActivity()::class.java)
            // The receiving activity must read the status under this exact key. It differs from
            // NEW_HIRE_COURSE_STATUS_KEY in NewHireCourseStatusViewHolder.
            intent.putExtra("new_hire_course_status", item)
            context.startActivity(intent)
        }
    }
}
