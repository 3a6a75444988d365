/*
 * A predicate over leaderboard items that can be passed wherever a (LeaderBoardItemData) ->
 * Boolean is expected.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData

/** Matches items in second or third position. */
object IsTopTwoOverall : (LeaderBoardData.LeaderBoardItemData) -> Boolean {
    override fun invoke(it: LeaderBoardData.LeaderBoardItemData): Boolean {
        // First place is not included, so an item at Position.First returns false.
        return  it.position == LeaderBoardData.Position.Second.value || it.position == LeaderBoardData.Position.Third.value
    }

}
