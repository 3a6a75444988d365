/*
 * Backs the main screen: each public method calls one of the injected services and, in its
 * callback, writes the result into one of the LiveData fields that the screen observes. Search
 * responses are flattened into one item list plus a list of group headers. Checklist responses are
 * reordered by subcategory before they are published. The checklist state is shared:
 * toggleCheckListItem edits the value that getCheckListItems stored, so it does nothing until a
 * checklist has loaded. Several methods chain requests (user, course, organization, categories) so
 * that a LiveData value or callback is issued only after an earlier value is in place.
 */
package com.taltaza.io.viewmodel

import android.content.Context
import android.util.Log
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.taltaza.io.R
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.models.ChecklistResponse
import com.taltaza.io.models.Course
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.CourseSearchItem
import com.taltaza.io.models.Info
import com.taltaza.io.models.SearchItems
import com.taltaza.io.models.User
import com.taltaza.io.models.setChecked
import com.taltaza.io.services.CheckListService
import com.taltaza.io.services.CourseService
import com.taltaza.io.services.InfoService
import com.taltaza.io.services.ManagerService
import com.taltaza.io.services.UserService
import com.taltaza.io.views.activities.TutorialType
import com.taltaza.io.views.widgets.LottieView

class MainViewModel(
    val context: Context,
    private val courseService: CourseService,
    internal val userService: UserService,
    private val managerService: ManagerService,
    private val checkListService: CheckListService,
    internal val infoService: InfoService
) : ViewModel() {

    /**
     * Set by getUser, and only after the knowledge-section check for that course has finished.
     */
    val user: MutableLiveData<User> = MutableLiveData()
    val error: MutableLiveData<Exception> = MutableLiveData()
    val notifications: MutableLiveData<List<CourseNotification>> = MutableLiveData()
    val managerTitle: MutableLiveData<String> = MutableLiveData()
    /**
     * Holds the reordered checklist from orderCategories; toggleCheckListItem replaces it with an
     * edited copy and may restore it.
     */
    val checkListItems: MutableLiveData<ChecklistResponse> = MutableLiveData()
    /**
     * True when the course's category request returned at least one category; set by
     * checkIsKnowledgeSectionAllowed and selectCourse.
     */
    val isKnowlegeSectionAllowed: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * The flat list of search results for every group, in group order; the headers for those
     * groups are published separately in searchCourseCat.
     */
    val searchCourse: MutableLiveData<List<SearchItems>> = MutableLiveData()
    val searchCourseCat: MutableLiveData<List<Info.Subcategory>> = MutableLiveData()
    /**
     * True when the last search produced no items at all, even if some group headers were still
     * published.
     */
    val searchNoResultFound: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Walks seven result groups in a fixed order (pages, stories, glossaries, FAQs, chapters,
     * checklist, people), giving their headers ids and sequences 0 to 6. A header is added
     * whenever its list is non-null, even an empty one. Each group is cut to five items unless the
     * matching seeMore preference is true. Each item's last argument records whether the full
     * group had more than five results. Example: 8 pages with seeMorePages false gives the Pages
     * header and 5 page items, each flagged true.
     */
    private fun courseFilterSearchResults(data: CourseSearchItem) {

        val allItems = ArrayList<SearchItems>()
        val searchCourseCats = ArrayList<Info.Subcategory>()


        var pageSearchItemslist = data.searchPageItem
        var searchStoriesItemsList = data.searchStoriesItem
        var glossariesList = data.glossarySearchItem
        var FAQsList = data.faqsSearchItem
        var ChapterList = data.chaptersSearchItem
        var checklistAry = data.checklistId
        var peopleList = data.people

        if (pageSearchItemslist != null) {
            // Computed from the full list before it is replaced below, so the flag still reflects
            // the untruncated size.
            val getCount = (pageSearchItemslist?.size ?: 0) > 5
            searchCourseCats.add(
                Info.Subcategory(
                    id = 0,
                    title = context.getString(R.string.pages),
                    sequence = 0,
                )
            )

            // Only an explicit true preference shows every item; a null userprefs or a null flag
            // keeps the cap at five.
            pageSearchItemslist =  if(userService.userprefs?.seeMorePages == true) data.searchPageItem else data.searchPageItem?.take(5)
            pageSearchItemslist?.forEach { singleSearchItem ->
                val item = SearchItems(
                    context.getString(R.string.pages),
                    SearchItems.SearchType.Page.type,
                    singleSearchItem.name,
                    singleSearchItem.storyId,
                    singleSearchItem.chapterId,
                    singleSearchItem.id,
                    null,
                    null,
                    null, getCount
                )

                allItems.add(item)
            }
        }

        if (searchStoriesItemsList != null) {
            searchCourseCats.add(
                Info.Subcategory(
                    id = 1,
                    title = context.getString(R.string.stories),
                    sequence = 1,
                )
            )

            // As for pages, the over-five flag is taken before truncation; the same order holds
            // for every group below.
            val getCount = (searchStoriesItemsList?.size ?: 0) > 5
            searchStoriesItemsList =  if(userService.userprefs?.seeMoreStories == true) data.searchStoriesItem else data.searchStoriesItem?.take(5)
            searchStoriesItemsList?.forEach { singleSearchItem ->

                val item = SearchItems(
                    context.getString(R.string.stories),
                    SearchItems.SearchType.Stories.type,
                    singleSearchItem.name,
                    null,
                    null,
                    singleSearchItem.id,
                    singleSearchItem.imageUrl,
                    null,
                    null, getCount
                )

                allItems.add(item)
            }
        }

        if (glossariesList != null) {

            searchCourseCats.add(
                Info.Subcategory(
                    id = 2,
                    title = context.getString(R.string.glossaries),
                    sequence = 2,
                )
            )

            val getCount = (glossariesList?.size ?: 0) > 5
            glossariesList =  if(userService.userprefs?.seeMoreGlossaries == true) data.glossarySearchItem else data.glossarySearchItem?.take(5)
            glossariesList?.forEach { singleSearchItem ->

                val item = SearchItems(
                    context.getString(R.string.glossaries),
                    SearchItems.SearchType.Glossaries.type,
                    singleSearchItem.name,
                    null,
                    null,
                    singleSearchItem.id,
                    singleSearchItem.imageUrl,
                    null,
                    singleSearchItem.categoryId, getCount
                )

                allItems.add(item)
            }
        }

        if (FAQsList != null) {

            searchCourseCats.add(
                Info.Subcategory(
                    id = 3,
                    title = context.getString(R.string.faqs),
                    sequence = 3,
                )
            )



            val getCount = (FAQsList?.size ?: 0) > 5
            FAQsList =  if(userService.userprefs?.seeMoreFaqs == true) data.faqsSearchItem else data.faqsSearchItem?.take(5)
            FAQsList?.forEach { singleSearchItem ->
                val item = SearchItems(
                    context.getString(R.string.faqs),
                    SearchItems.SearchType.FAQ.type,
                    singleSearchItem.name,
                    null,
                    null,
                    singleSearchItem.id,
                    null,
                    null,
                    singleSearchItem.categoryId, getCount
                )

                allItems.add(item)
            }
        }

        if (ChapterList != null) {

            searchCourseCats.add(
                Info.Subcategory(
                    id = 4,
                    title = context.getString(R.string.chapters),
                    sequence = 4,
                )
            )

            val getCount = (ChapterList?.size ?: 0) > 5
            ChapterList =  if(userService.userprefs?.seeMoreChapters == true) data.chaptersSearchItem else data.chaptersSearchItem?.take(5)
            // Chapter items pass the chapter's id in two argument positions and carry its storyId
            // and imageUrl.
            ChapterList?.forEach { singleSearchItem ->
                val item = SearchItems(
                    context.getString(R.string.chapters),
                    SearchItems.SearchType.Chapters.type,
                    singleSearchItem.name,
                    singleSearchItem.storyId,
                    singleSearchItem.id,
                    singleSearchItem.id,
                    singleSearchItem.imageUrl,
                    null,
                    null, getCount
                )
                allItems.add(item)
            }

        }


        if (checklistAry != null) {


            searchCourseCats.add(
                Info.Subcategory(
                    id = 5,
                    title = context.getString(R.string.checklist),
                    sequence = 5,
                )
            )


            val getCount = (checklistAry?.size ?: 0) > 5
            checklistAry =  if(userService.userprefs?.seeMoreCheckLists == true) data.checklistId else data.checklistId?.take(5)
            // Checklist results are the only group that carries the item's checked state into the
            // SearchItems.
            checklistAry?.forEach { singleSearchItem ->


                val item = SearchItems(
                    context.getString(R.string.checklist),
                    SearchItems.SearchType.CheckList.type,
                    singleSearchItem.name,
                    null,
                    null,
                    singleSearchItem.id,
                    null,
                    singleSearchItem.checked,
                    singleSearchItem.categoryId, getCount
                )
                allItems.add(item)
            }

        }

        if (peopleList != null) {
            searchCourseCats.add(
                Info.Subcategory(
                    id = 6,
                    title = context.getString(R.string.people),
                    sequence = 6,
                )
            )

            val getCount = (peopleList?.size ?: 0) > 5
            peopleList =  if(userService.userprefs?.seeMorePeople == true) data.people else data.people?.take(5)
            // People items pass categoryId in two argument positions, as the code stands.
            peopleList?.forEach { singleSearchItem ->
                val item = SearchItems(
                    context.getString(R.string.people),
                    SearchItems.SearchType.People.type,
                    singleSearchItem.name,
                    null,
                    singleSearchItem.categoryId,
                    singleSearchItem.id,
                    singleSearchItem.imageUrl,
                    null,
                    singleSearchItem.categoryId, getCount
                )
                allItems.add(item)
            }
        }

        // setValue is synchronous, so by the time searchCourse observers run, the flag and the
        // headers already hold this search's values.
        searchNoResultFound.value = allItems.isEmpty()
        searchCourseCat.value = searchCourseCats
        searchCourse.value = allItems
    }


    // Uncategorised checklists first, then those of each subcategory in subcategory sequence order
    private fun orderCategories(data: ChecklistResponse): ChecklistResponse {
        // Sorting once here is enough, because filter keeps this order inside each group below.
        val checklists = data.checklists.sortedBy { it.sequence }
        val categories = data.subCategories
        // Example: checklists A (seq 2, no subcategory), B (seq 1, subcategory 7) and C (seq 3,
        // subcategory 5), with subcategory 5 at sequence 1 and 7 at sequence 2, give A, C, B. A
        // checklist whose subCategoryId matches none of the listed subcategories is left out of
        // the result.
        val reorderedChecklists = if (categories != null) {
            val uncategorised = checklists.filter { it.subCategoryId == null }
            listOf(
                uncategorised,
                *(categories.sortedBy { it.sequence }.map { category -> checklists.filter { it.subCategoryId == category.id }}.toTypedArray())
            ).flatten()
        } else {
            // Without subcategories the result is the plain sequence order.
            checklists.sortedBy { it.sequence }
        }
        // Returns a new response that keeps the title and the original subcategory list; only the
        // checklist order changes.
        return ChecklistResponse(title = data.title, checklists = reorderedChecklists, subCategories = categories)
    }

    /**
     * The flag is false when the category data is null or empty. completion runs after the flag is
     * set, whatever its value.
     */
    fun checkIsKnowledgeSectionAllowed(courseId: Long, completion: () -> Unit) {
        infoService.fetchCategories(courseId) { response ->
            isKnowlegeSectionAllowed.value = !(response.data == null || response.data.size == 0)
            completion()
        }
    }

    fun fetchNotifications() {
        // A response without data publishes an empty list, so observers still receive a value when
        // the request yields nothing.
        courseService.getNotifications { response ->
            when {
                response.data != null -> notifications.value = response.data.notifications
                else -> notifications.value = emptyList()
            }
        }
    }

    fun getCheckListItems(courseId: Long) {
        // When the response has no data nothing is published, and any earlier checklist stays in
        // place.
        checkListService.fetchCheckListItems(courseId) { response ->
            response.data?.let {
                checkListItems.value = orderCategories(it)
            }
        }
    }

    /**
     * Issues two independent requests. The user is published only inside the knowledge-section
     * callback, so user observers can read isKnowlegeSectionAllowed for this course. The
     * preferences request runs alongside, with no order between the two.
     */
    fun getUser(courseId: Long) {
        userService.fetchUserdata(courseId) { response ->
            if(response.data != null) {
                checkIsKnowledgeSectionAllowed(courseId) {
                    user.value = response.data
                }
            }
        }
        userService.fetchManagePreferences { response ->
            Log.v("user_preferences", "called for user_preferences " + response.data)
            if(response.data != null)
                // Stores the fetched preferences only when data is present; a failed fetch leaves
                // the stored preferences as they were.
                userService.SaveManagePreferences(response.data)
        }
    }

    fun loadManagerTitle() {
        // Falls back to "gb" when no app language is stored.
        val lang = userService.userprefs.appLanguage ?: "gb"
        // Only a non-empty title is published; a missing or empty title keeps the previous
        // managerTitle.
        managerService.getTipsAndTricks(lang, "") { response ->
            response.data?.let { list ->
                list.title?.let { title ->
                    if (title.length > 0) managerTitle.value = title
                }
            }
        }
    }

    fun hasUserSeenTutorial(type: TutorialType): Boolean {
        return userService.hasUserSeenTutorial(type)
    }

    fun isLatestPolicyVersionAccepted(user: User): Boolean {
        return userService.isLatestPolicyVersionAccepted(user)
    }

    fun search(courseId: Long, query: String,forwardToNewManagerLoader: LottieView?) {
        // Results are filtered and published only when data is present. The loader is hidden after
        // every response, including ones without data.
        courseService.searchCourse(courseId,query) {   response ->
            response.data?.let { list ->
                courseFilterSearchResults(list)
            }
            forwardToNewManagerLoader?.visibility = View.GONE
        }
    }

    /**
     * Chains four steps: fetch the course, select it, fetch organizations, find the course's
     * organization and save it, then fetch categories to set the knowledge flag. callback runs
     * only if every step returns data and a matching organization exists; otherwise it is never
     * called.
     */
    fun selectCourse(course: Course, callback: () -> Unit) {
        courseService.getCourse(course.id) { response ->
            response.data?.let {
                courseService.select(it)
                courseService.getOrganizations { orgResponse ->
                    orgResponse.data?.let {
                        it.find { organization -> organization.id == course.organizationId }?.let { organization ->
                            userService.userprefs.saveSelectedOrganization(organization)
                            infoService.fetchCategories(course.id) { categoryResponse ->
                                isKnowlegeSectionAllowed.value = categoryResponse.data != null && categoryResponse.data.size != 0
                                callback()
                            }
                        }
                    }

                }
            }
        }
        // Runs right away, without waiting for the chain above to finish.
        fetchNotifications()
    }

    fun selectCourseAnalytics(course: Course) {
        courseService.selectCourseAnalytics(course)
    }

    /**
     * After the selection request, refreshes organizations and saves the one with this id. Unlike
     * selectCourse, completion runs even when the data is missing or no organization matches.
     */
    fun selectOrganization(organizationId: Long, completion: () -> Unit) {
        courseService.selectOrganization(organizationId) { response ->
            courseService.getOrganizations {
                it.data?.let {
                    it.find { organization -> organization.id == organizationId }?.let { organization ->
                        userService.userprefs.saveSelectedOrganization(organization)
                    }
                }
                completion()
            }
        }
    }

    fun selectUser(user: User) {
        userService.select(user)
    }

    fun setUserHasSeenTutorial(userHasSeenTutorial: Boolean, type: TutorialType) {
        userService.setUserHasSeenTutorial(userHasSeenTutorial, type)
    }

    /**
     * Flips the item on screen first, then sends the request. If the request reports an error, the
     * list saved before the change is put back. Example: with item 12 unchecked, the list shows it
     * checked at once and returns to unchecked if the service answers with an error.
     */
    fun toggleCheckListItem(courseId: Long, item: CheckListItem) {
        // Does nothing if no checklist has been loaded yet or the loaded response has no
        // checklists.
        val responseValue = checkListItems.value ?: return
        val currentChecklist = responseValue.checklists ?: return
        val currentCategories = responseValue.subCategories
        val index = currentChecklist.indexOfFirst { it.id == item.id }
        // An item whose id is not in the current list is ignored, and no request is sent.
        if (index == -1) return
        val updatedChecklist = currentChecklist.toMutableList().also {
            // The new state is the inverse of the passed item's checked value, not of the stored
            // copy, so the two are expected to match.
            it[index] = item.setChecked(!item.checked)
        }
        checkListItems.value = ChecklistResponse(title = responseValue.title, checklists = updatedChecklist.toList(), subCategories = currentCategories)
        // Roll back the optimistic toggle when the request fails
        checkListService.toggleCheckListItem(courseId, item) { response ->
            if (response.error != null) {
                // Restores the list captured before the toggle; any change made to checkListItems
                // while the request was pending is overwritten.
                checkListItems.value = ChecklistResponse(title = responseValue.title, checklists = currentChecklist, subCategories = currentCategories)
            }
        }
    }
}
