/*
 * Keeps leaderboard state for a screen as LiveData and fills it from LeaderBoardService callbacks.
 * Each public method sends one service request, and its callback copies the non-null fields of
 * response.data into the matching LiveData before clearing loading. The first load fills
 * individualList, overallList and the wave fields. Filter and paging calls post to the loadingWith
 * lists and the next-page counters, and search calls post to the searched lists. A null field
 * leaves the earlier value in place, so observers keep what they last saw. setAnonymity ends by
 * running the first load again.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.services.LeaderBoardService

class LeaderBoardViewModel(
    private val leaderBoardService: LeaderBoardService
) : ViewModel() {

    val individualList = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    val individualSearchedList = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    val overAllSearchedList = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    val individualSearchedListNextPage = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    val individualListNextPage = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    val overallList = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    val wave = MutableLiveData<Int>()
    val dueDate = MutableLiveData<String>()
    val isWaveAvailable = MutableLiveData<Boolean>()

    val searchResultAvailable = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    /**
     * Set only by the overall filter and paging calls, so overallList keeps what the first load
     * posted.
     */
    val loadingWithOverAllList = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    val loadingWithIndividualList = MutableLiveData<List<LeaderBoardData.LeaderBoardItemData>>()
    /**
     * Page numbers come from the response's nextPageIndividual and stay unchanged when a response
     * carries none.
     */
    val individualNextPage = MutableLiveData<Int>()
    val overAllNextPage = MutableLiveData<Int>()
    val story = MutableLiveData<LeaderBoardData.LeaderBoardStory>()

    fun getLeaderBoardData(courseId : Long) {
        loading.value = true
        // The callback assigns LiveData.value, and LiveData only allows that on the main thread,
        // so the service must call back there.
        leaderBoardService.getLeaderBoardData(courseId = courseId
        ) { response ->
            response.data?.let {
                it.individual?.let {  individualList.value = it }
                it.overall?.let { overallList.value = it }
                it.wave?.let { wave.value = it }
                it.dueDate?.let { dueDate.value = it }
                it.story?.let { story.value = it }
                // The flag is true when any one of story, dueDate or wave is present. For example,
                // a response with only wave = 3 gives true, and one with all three null gives
                // false.
                isWaveAvailable.value = !(it.story == null && it.dueDate == null && it.wave == null)
                it.nextPageIndividual?.let{  individualNextPage.value = it }
                it.nextPageIndividual?.let{  overAllNextPage.value = it }
            }
            loading.value = false
        }
    }

    fun getLeaderBoardIndividualData(courseId : Long, searchType : String){
        leaderBoardService.getLeaderBoardIndividualData(
            courseId = courseId,
            searchType = searchType
        ){ response ->
            response.data?.let {
                it.individual?.let{
                    // An empty page is not posted, so observers keep the last non-empty individual
                    // page.
                    if(it.isNotEmpty()) loadingWithIndividualList.value = it
                }
                it.nextPageIndividual?.let{  individualNextPage.value = it }
            }
            loading.value = false
        }
    }

    fun getLeaderBoardIndividualNextPage(courseId: Long, searchType: String, nextPage : Int){
        leaderBoardService.getLeaderBoardIndividualData(
            courseId = courseId,
            searchType = searchType,
            page = nextPage
        ){ response ->
            response.data?.let {
                it.individual?.let{
                    if(it.isNotEmpty()) loadingWithIndividualList.value = it
                }
                it.nextPageIndividual?.let{  individualNextPage.value = it }
            }
            loading.value = false
        }
    }

    /**
     * Searches always ask for the first page by passing page = null. Later pages go through
     * getLeaderBoardSearchNextPage.
     */
    fun getLeaderBoardIndividualSearch(courseId : Long, searchType : String, search : String){
        loading.value = true
        leaderBoardService.getLeaderBoardIndividualData(
            courseId = courseId,
            searchType = searchType,
            page = null,
            search = search
        ){ response ->
            response.data?.let {
                it.individual?.let {  individualSearchedList.value = it }
                it.overall?.let {  overAllSearchedList.value = it }
                // The literal "individual" makes the individual list decide the result. Any other
                // searchType checks overall. For example, "individual" with an empty individual
                // list and a non-empty overall list sets the flag to false.
                if(searchType== "individual"){
                    if(it.individual.isNullOrEmpty()) searchResultAvailable.value = false
                }else {
                    if(it.overall.isNullOrEmpty()) searchResultAvailable.value = false
                }
                it.nextPageIndividual?.let{  individualNextPage.value = it }
            }
            loading.value = false
        }
    }

    fun getLeaderBoardOverAllData(courseId : Long, searchType : String){
        leaderBoardService.getLeaderBoardOverAllData(
            courseId = courseId,
            searchType = searchType
        ){ response ->
            response.data?.let {
                it.overall?.let{
                    // Unlike the overall next-page call, an empty overall list is posted here too.
                    loadingWithOverAllList.value = it
                }
                it.nextPageIndividual?.let{  overAllNextPage.value = it }
            }
            loading.value = false
        }
    }

    fun getLeaderBoardOverAllNextPage(courseId: Long, searchType: String, nextPage : Int){
        leaderBoardService.getLeaderBoardOverAllData(
            courseId = courseId,
            searchType = searchType,
            page = nextPage
        ){ response ->
            response.data?.let {
                it.overall?.let{
                    if(it.isNotEmpty()) loadingWithOverAllList.value = it
                }
                it.nextPageIndividual?.let{  overAllNextPage.value = it }
            }
            loading.value = false
        }
    }

    fun getLeaderBoardProfile(courseId : Long, userId : Long, completion : (LeaderboardProfile) -> Unit){
        loading.value = true
        leaderBoardService.getLeaderBoardProfile(
            courseId = courseId,
            userId = userId
        ){ response ->
            response.data?.let { completion(it) }
            loading.value = false
        }
    }

    fun getLeaderBoardSearchNextPage (courseId: Long, searchType: String, page : Int, search : String, isWaveButtonActive : Boolean) {
        leaderBoardService.getLeaderBoardIndividualData(
            courseId = courseId,
            searchType = searchType,
            page = page,
            search = search
        ){ response ->
            response.data?.let {
                // Individual search pages post to a separate next-page LiveData, while overall
                // results overwrite overAllSearchedList.
                it.individual?.let {  individualSearchedListNextPage.value = it }
                it.overall?.let {  overAllSearchedList.value = it }
                if(searchType== "individual"){
                    it.nextPageIndividual?.let{  individualNextPage.value = it }
                }else {
                    it.nextPageIndividual?.let{  overAllNextPage.value = it }
                }
            }
            loading.value = false
        }
    }

    fun setAnonymity(courseId : Long, hide : Boolean){
        leaderBoardService.setLeaderBoardGroupAnonymity(
            courseId = courseId,
            hide = hide
        ){
            // The reload takes the course id from userPrefs, not the courseId argument, and is
            // skipped when no course is stored.
            leaderBoardService.userPrefs.course?.id?.let { getLeaderBoardData(it) }
        }
    }

}
