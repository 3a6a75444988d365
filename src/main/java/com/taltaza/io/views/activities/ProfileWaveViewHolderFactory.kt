/*
 * Gives GenericAdapter a function that wraps each item view in a
 * LeaderBoardProfileWaveItemViewHolder, so the adapter can show LeaderboardProfile.PointsHistory
 * entries.
 */
package com.taltaza.io.views.activities

import android.view.View
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.LeaderBoardProfileWaveItemViewHolder
import com.taltaza.io.models.LeaderboardProfile

object ProfileWaveViewHolderFactory :
    (View) -> GenericAdapter.AbstractViewHolder<LeaderboardProfile.PointsHistory> {
    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<LeaderboardProfile.PointsHistory> {
        // Each call returns a new holder for the view it is given.
        return LeaderBoardProfileWaveItemViewHolder(view)
    }
}
