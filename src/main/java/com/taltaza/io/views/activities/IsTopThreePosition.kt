/*
 * A predicate that accepts leaderboard items whose position is first, second or third.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData

object IsTopThreePosition : (LeaderBoardData.LeaderBoardItemData) -> Boolean {
    override fun invoke(it: LeaderBoardData.LeaderBoardItemData): Boolean {
       // Same test as IsTopThreeOverall; positions outside these three values return false.
       return it.position == LeaderBoardData.Position.First.value || it.position == LeaderBoardData.Position.Second.value || it.position == LeaderBoardData.Position.Third.value
    }

}
