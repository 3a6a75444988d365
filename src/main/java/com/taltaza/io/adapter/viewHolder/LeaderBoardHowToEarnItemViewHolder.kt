/*
 * Fills a how-to-earn row with the action text and a label made of the item's points, a space and
 * the localized points string; the holder keeps no state and sets no click listeners.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.views.widgets.ThemingTextView

class LeaderBoardHowToEarnItemViewHolder(itemView: View)
    : GenericAdapter.AbstractViewHolder<LeaderboardProfile.HowToEarn>(itemView) {

    override fun bindItem(item: LeaderboardProfile.HowToEarn) {
        val context = itemView.context
        itemView.findViewById<ThemingTextView>(R.id.actionHowToEarn)?.text = item.action

        val pointsShort = "${item.points} ${context.getString(R.string.points)}"
        itemView.findViewById<ThemingTextView>(R.id.pointsHowToEarn)?.text = pointsShort

    }
}
