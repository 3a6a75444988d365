/*
 * Binds one leaderboard entry as a compact check-in row with position, name and a points label,
 * and renames and recolors the row when it is the viewer's own entry. The text colors of the three
 * text views are captured once, when the holder is built. A recycled row that earlier showed the
 * viewer's entry is then restored to those layout colors on the next bind. A click on the row, the
 * name or the points starts LeaderBoardActivity.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.views.activities.LeaderBoardActivity
import com.taltaza.io.views.widgets.ThemingTextView

class LeaderBoardCheckinItemViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<LeaderBoardData.LeaderBoardItemData>(itemView) {
    /**
     * Captured at construction, before any bind recolors the views; these are the only record of
     * the layout colors once setTextColor has overwritten them on a recycled row.
     */
    private val defaultPositionColors = itemView.findViewById<TextView>(R.id.position)?.textColors
    private val defaultNameColors = itemView.findViewById<ThemingTextView>(R.id.teamName)?.textColors
    private val defaultPointsColors = itemView.findViewById<ThemingTextView>(R.id.teamPoints)?.textColors
    private fun openLeaderBoard(itemView: View) {
        itemView.context?.startActivity(Intent(itemView.context, LeaderBoardActivity::class.java))
    }

    private fun setThemeColorOnAddHireBtn(itemView: View) {
    }

    override fun bindItem(item: LeaderBoardData.LeaderBoardItemData) {
        val context = itemView.context
        // The separator is made invisible rather than gone for the first item, so the row keeps
        // its spacing; a null from isFirst counts as not first.
        itemView.findViewById<View>(R.id.separatorLine)?.visibility = if (isFirst() == true) View.INVISIBLE else View.VISIBLE

        itemView.findViewById<TextView>(R.id.position)?.text = item.position?.toString()
        itemView.findViewById<ThemingTextView>(R.id.teamName)?.text = item.name ?: ""

        // A null points value leaves only a space followed by the points string, while 12 gives
        // "12", a space, then that string.
        val points = "${item.points?.toString() ?: ""} ${context.getString(R.string.points)}"
        itemView.findViewById<ThemingTextView>(R.id.teamPoints)?.text = points

        if (item.self == true) {
            itemView.findViewById<ThemingTextView>(R.id.teamName)?.text = context.getString(R.string.you) ?: ""
            itemView.findViewById<TextView>(R.id.position)?.setTextColor(ContextCompat.getColor(context, R.color.leaderboard_contrast))
            itemView.findViewById<ThemingTextView>(R.id.teamName)?.setTextColor(ContextCompat.getColor(context, R.color.leaderboard_contrast))
            itemView.findViewById<ThemingTextView>(R.id.teamPoints)?.setTextColor(ContextCompat.getColor(context, R.color.leaderboard_contrast))
        } else {
            defaultPositionColors?.let { itemView.findViewById<TextView>(R.id.position)?.setTextColor(it) }
            defaultNameColors?.let { itemView.findViewById<ThemingTextView>(R.id.teamName)?.setTextColor(it) }
            defaultPointsColors?.let { itemView.findViewById<ThemingTextView>(R.id.teamPoints)?.setTextColor(it) }
        }

        itemView.findViewById<ThemingTextView>(R.id.teamPoints)?.setOnClickListener { openLeaderBoard(itemView) }
        itemView.findViewById<ThemingTextView>(R.id.teamName)?.setOnClickListener { openLeaderBoard(itemView) }
        itemView.setOnClickListener { openLeaderBoard(itemView) }

    }
}
