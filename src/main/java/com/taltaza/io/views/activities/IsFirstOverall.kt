/*
 * A predicate over leaderboard items that can be passed wherever a (LeaderBoardItemData) ->
 * Boolean is expected.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData

/** Matches items in second position. */
object IsFirstOverall : (LeaderBoardData.LeaderBoardItemData) -> Boolean {
    override fun invoke(it: LeaderBoardData.LeaderBoardItemData): Boolean {
        // Compares with Second, so a first-place item returns false.
        return it.position == LeaderBoardData.Position.Second.value
    }

}
