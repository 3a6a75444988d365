/*
 * Forwards leaderboard requests for profiles, course rankings, overall and individual listings,
 * and group anonymity to the API unchanged. The listing methods give page and search default null
 * values, so callers may leave them out. Because completion is the last parameter, it can still be
 * passed as a trailing lambda.
 */
package com.taltaza.io.services

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.models.Response
import okhttp3.ResponseBody

class LeaderBoardService(
    val api: ApiInterface,
    val userPrefs: UserPrefsInterface,
) {
    fun getLeaderBoardProfile(
        courseId: Long,
        userId: Long,
        completion: (response: Response<LeaderboardProfile>) -> Unit
    ) = api.getLeaderBoardProfile(courseId, userId, completion)

    fun getLeaderBoardData(
        courseId: Long,
        completion: (response: Response<LeaderBoardData>) -> Unit
    ) = api.getLeaderBoardData(courseId, completion)

    /**
     * page and search default to null and go to the API as null when omitted; searchType is passed
     * through as a raw string.
     */
    fun getLeaderBoardOverAllData(
        courseId: Long,
        searchType: String,
        page: Int? = null,
        search: String? = null,
        completion: (response: Response<LeaderBoardData>) -> Unit,
    ) = api.getLeaderBoardOverAllData(courseId, searchType, page, search, completion)

    fun getLeaderBoardIndividualData(
        courseId: Long,
        searchType: String,
        page: Int? = null,
        search: String? = null,
        completion: (response: Response<LeaderBoardData>) -> Unit,
    ) = api.getLeaderBoardIndividualData(courseId, searchType, page, search, completion)

    /**
     * hide is passed straight through; the result arrives as a raw response body rather than a
     * parsed model.
     */
    fun setLeaderBoardGroupAnonymity(
        courseId: Long,
        hide: Boolean,
        completion: (response: Response<ResponseBody>) -> Unit,
    ) = api.setLeaderBoardGroupAnonymity(courseId, hide, completion)
}
