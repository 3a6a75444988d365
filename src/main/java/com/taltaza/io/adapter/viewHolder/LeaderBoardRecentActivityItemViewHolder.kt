/*
 * Shows one recent-activity row of a leaderboard profile, with its points, action and date, plus a
 * nested list of point details that can be expanded. bindItem fills the texts and collapses the
 * row when a different activity is bound. It then hands the details to one nested GenericAdapter
 * that the holder keeps for its whole life. loadPointsDetails attaches that adapter to the inner
 * RecyclerView. A tap on the arrow runs showOrHidePointsDetails, which toggles the list and turns
 * the arrow between 0 and 180 degrees.
 */
package com.taltaza.io.adapter.viewHolder

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.views.widgets.ThemingTextView

class LeaderBoardRecentActivityItemViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<LeaderboardProfile.RecentActivity>(itemView) {

    private var isViewExpanded: Boolean = false
    /**
     * Holds the last item passed to bindItem. The next bind compares against it with equals, so
     * rebinding the same activity leaves an open list open.
     */
    private var boundItem: LeaderboardProfile.RecentActivity? = null
    /**
     * Created once per holder and reused for every bind; setItems replaces its contents rather
     * than adding to them.
     */
    private var adapter = GenericAdapter<LeaderboardProfile.RecentActivity.PointsDetails>(
            { view ->
                LeaderBoardPointsDetailsViewHolder(view)
            }, layoutIdRes = R.layout.viewholder_leader_board_points_details
    )

    override fun bindItem(item: LeaderboardProfile.RecentActivity) = with(item)
    {

        val context = itemView.context
        // For points 5 this gives "+5 " followed by the points string.
        val activityPoint = "+$points ${itemView.context.getString(R.string.points)}"

        itemView.findViewById<ThemingTextView>(R.id.activityPoints)?.text = activityPoint
        itemView.findViewById<ThemingTextView>(R.id.activityName)?.text = action
        itemView.findViewById<ThemingTextView>(R.id.activityDate)?.text = date

        // Rebound to another activity, the row starts collapsed, with no rows left from the one
        // before.
        if (item != boundItem) {
            itemView.findViewById<RecyclerView>(R.id.pointsListList)?.visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.PointArrow)?.rotation = 0f
        }
        boundItem = item
        // Without any details list the arrow state is left untouched
        val details = pointsDetails
        if (details != null) {
            // An empty list hides the arrow, so the row cannot be expanded. A non-empty list shows
            // the arrow and loads the rows.
            when (details.isEmpty()) {
                true -> itemView.findViewById<ImageView>(R.id.PointArrow)?.visibility = View.GONE
                else -> {
                    itemView.findViewById<ImageView>(R.id.PointArrow)?.visibility = View.VISIBLE
                    loadPointsDetails(context, details)
                }
            }
        } else adapter.setItems(emptyList())

        // The listener is set again on each bind, replacing the one from the previous item.
        itemView.findViewById<AppCompatImageView>(R.id.PointArrow).setOnClickListener {
            showOrHidePointsDetails()
        }

        return@with
    }

    private fun loadPointsDetails(context: Context, pointsDetails: List<LeaderboardProfile.RecentActivity.PointsDetails>?): Boolean {
        itemView.findViewById<RecyclerView?>(R.id.pointsListList)?.let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
            // Nested scrolling is turned off so this inner list does not scroll on its own inside
            // the outer list.
            it.setHasFixedSize(true)
            it.isNestedScrollingEnabled = false
            pointsDetails?.let { points ->
                adapter.setItems(points)
                adapter.notifyDataSetChanged()

            }
        }
        return false
    }


    private fun showOrHidePointsDetails(){
            val transition = AutoTransition()
            transition.duration = 100

            // The transition begins before the visibility change, so the expand or collapse is
            // animated over 100 ms.
            TransitionManager.beginDelayedTransition( itemView.findViewById<RecyclerView>(R.id.pointsListList), transition)
            val objectAnimator: ObjectAnimator

            // The list's visibility is the only expanded or collapsed state. The arrow animates
            // from 0 to 180 degrees on opening and back to 0 on closing, over 200 ms.
            if (itemView.findViewById<RecyclerView>(R.id.pointsListList)?.visibility == View.VISIBLE) {
                itemView.findViewById<RecyclerView>(R.id.pointsListList)?.visibility = View.GONE
                objectAnimator = ObjectAnimator.ofFloat(itemView.findViewById(R.id.PointArrow), "rotation", 180f, 0f)
            } else {
                itemView.findViewById<RecyclerView>(R.id.pointsListList)?.visibility = View.VISIBLE
                objectAnimator = ObjectAnimator.ofFloat(itemView.findViewById(R.id.PointArrow), "rotation", 0f, 180f)
            }

            objectAnimator.duration = 200
            objectAnimator.start()
        }

    }
