/*
 * A predicate that accepts leaderboard items placed first, second or third.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData

object IsTopThreeOverall : (LeaderBoardData.LeaderBoardItemData) -> Boolean {
    override fun invoke(it: LeaderBoardData.LeaderBoardItemData): Boolean {
       // Checks position against each of the three Position values in turn; any other value
       // returns false.
       return it.position == LeaderBoardData.Position.First.value || it.position == LeaderBoardData.Position.Second.value || it.position == LeaderBoardData.Position.Third.value
    }

}
