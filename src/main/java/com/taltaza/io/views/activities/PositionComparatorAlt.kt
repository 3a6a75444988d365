/*
 * Sorts leaderboard items from lowest to highest position; its compare matches
 * PositionComparator's.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData

class PositionComparatorAlt<T> : Comparator<LeaderBoardData.LeaderBoardItemData> {
    /**
     * For positions 1 and 3, compareValues gives a negative result, so the item at 1 sorts first.
     */
    override fun compare(
        a: LeaderBoardData.LeaderBoardItemData,
        b: LeaderBoardData.LeaderBoardItemData
    ): Int = compareValues(a.position, b.position)
}
