/*
 * Lets the generic adapter build leaderboard check-in rows: given an inflated view, it returns a
 * LeaderBoardCheckinItemViewHolder typed for LeaderBoardItemData entries.
 */
package com.taltaza.io.views.fragments

import android.view.View

import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.LeaderBoardCheckinItemViewHolder
import com.taltaza.io.models.LeaderBoardData

internal object LeaderBoardCheckinItemViewHolderFactory : (View) -> GenericAdapter.AbstractViewHolder<LeaderBoardData.LeaderBoardItemData> {
    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<LeaderBoardData.LeaderBoardItemData> =
            LeaderBoardCheckinItemViewHolder(view)
}
