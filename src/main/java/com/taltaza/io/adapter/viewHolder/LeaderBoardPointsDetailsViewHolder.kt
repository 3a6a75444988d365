/*
 * Binds one points entry of a profile's recent activity. The action is rendered as HTML, and its
 * link color follows the course theme's contrast color when a theme is available. The points are
 * shown with the points label, and each part is skipped when its value is null.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.views.widgets.ThemingTextView

class LeaderBoardPointsDetailsViewHolder(itemView: View)
    : GenericAdapter.AbstractViewHolder<LeaderboardProfile.RecentActivity.PointsDetails>(itemView) {

    override fun bindItem(item: LeaderboardProfile.RecentActivity.PointsDetails) {
        val context = itemView.context
        item.action?.let {
            itemView.findViewById<HtmlTextView>(R.id.pointName)?.setHtmlText(it)
        }

        getCourseTheme(context)?.let {
            itemView.findViewById<HtmlTextView>(R.id.pointName)?.setLinkTextColor(it.getContrastTextColor(context,R.color.contrastOnWhite))
        }

        item.points?.let{
            // Points are converted to Float before formatting, so a value of 5 is shown as "5.0"
            // followed by a space and the points string.
            val points = it.toFloat()
            itemView.findViewById<ThemingTextView>(R.id.Points)?.text= "$points ${itemView.context.getString(R.string.points)}"
        }
    }

}
