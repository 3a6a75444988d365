/*
 * Gives GenericAdapter a function that wraps each item view in a
 * LeaderBoardHowToEarnItemViewHolder, so the adapter can show LeaderboardProfile.HowToEarn
 * entries.
 */
package com.taltaza.io.views.activities

import android.view.View
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.LeaderBoardHowToEarnItemViewHolder
import com.taltaza.io.models.LeaderboardProfile

object HowToEarnViewHolderFactory : (View) -> GenericAdapter.AbstractViewHolder<LeaderboardProfile.HowToEarn> {
    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<LeaderboardProfile.HowToEarn> {
        // Each call builds a new holder for the view it is given.
        return LeaderBoardHowToEarnItemViewHolder(view)
    }
}
