/*
 * Binds one entry of a profile's points history. The wave label is the row's adapter position plus
 * one, so the first row reads "1". It sits beside the item's points and position, and the
 * active-wave tag is shown only for the active entry.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.views.widgets.ThemingTextView

class LeaderBoardProfileWaveItemViewHolder(itemView: View)
    : GenericAdapter.AbstractViewHolder<LeaderboardProfile.PointsHistory>(itemView) {

    override fun bindItem(item: LeaderboardProfile.PointsHistory) {
        val context = itemView.context
        itemView.findViewById<ThemingTextView>(R.id.waveName)?.text = (adapterPosition+1).toString()

        val points = "${item.points}"

        itemView.findViewById<ThemingTextView>(R.id.wavePoints)?.text = points
        itemView.findViewById<ThemingTextView>(R.id.positionNo)?.text = "${item.position}"
        itemView.findViewById<ThemingTextView>(R.id.activewave)?.text= context.getString(R.string.active_wave)
        // INVISIBLE keeps the tag's space in the layout, so active and inactive rows line up the
        // same way.
        itemView.findViewById<ThemingTextView>(R.id.activewave)?.visibility = if (item.active) View.VISIBLE else View.INVISIBLE
    }
}
