/*
 * A predicate that is true only when an item's position equals Position.First's value; any other
 * position gives false.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData

object IsFirstPosition : (LeaderBoardData.LeaderBoardItemData) -> Boolean {
    override fun invoke(it: LeaderBoardData.LeaderBoardItemData): Boolean {
        return it.position == LeaderBoardData.Position.First.value
    }

}
