/*
 * Gives GenericAdapter a function that wraps each item view in a
 * LeaderBoardRecentActivityItemViewHolder, so the adapter can show
 * LeaderboardProfile.RecentActivity entries.
 */
package com.taltaza.io.views.activities

import android.view.View
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.LeaderBoardRecentActivityItemViewHolder
import com.taltaza.io.models.LeaderboardProfile

object RecentActivityViewHolderFactory : (View) -> GenericAdapter.AbstractViewHolder<LeaderboardProfile.RecentActivity> {
    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<LeaderboardProfile.RecentActivity> {
      // Each call returns a new holder for the view it is given.
      return LeaderBoardRecentActivityItemViewHolder(view)
    }
}
