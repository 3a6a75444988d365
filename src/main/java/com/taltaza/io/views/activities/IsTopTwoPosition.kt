/*
 * A predicate that is true for leaderboard items in first or second place; third place and any
 * other position give false.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData

object IsTopTwoPosition : (LeaderBoardData.LeaderBoardItemData) -> Boolean {
    override fun invoke(it: LeaderBoardData.LeaderBoardItemData): Boolean {
        return it.position == LeaderBoardData.Position.First.value || it.position == LeaderBoardData.Position.Second.value
    }

}
