/*
 * Binds the trailing "see more" row of the paginated leaderboard, ignoring the item's data. A tap
 * on the see-more text calls onClickSeeMore on the listener passed in at construction.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterPagination
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.views.widgets.ThemingTextView

class LeaderBoardLoaderItemViewHolder(itemView: View, val seeMoreListener: SeeMoreListener) : GenericAdapterPagination.AbstractViewHolder<LeaderBoardData.LeaderBoardItemData>(itemView) {
    override fun bindItem(item: LeaderBoardData.LeaderBoardItemData) {
        itemView.context
        itemView.findViewById<ThemingTextView>(R.id.leaderBoardSeeMore)?.onClick { seeMoreListener.onClickSeeMore() }
    }
}
