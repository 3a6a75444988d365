/*
 * A click callback tied to one leaderboard item and its LeaderBoardActivity. When it is called
 * with a LeaderboardProfile, it picks which bottom sheet the activity shows.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.models.LeaderboardProfile

class ProfileClickHandler(
    private val item: LeaderBoardData.LeaderBoardItemData,
    private val activity: LeaderBoardActivity
) : ((LeaderboardProfile) -> Unit) {
    override fun invoke(it: LeaderboardProfile) {
        // Only when self equals true does it show the points sheet; false or null opens the
        // profile sheet.
        if (item.self == true)
            activity.showBottomSheetYourPoints(it)
        else
            activity.showBottomSheetProfile(it)
    }
}
