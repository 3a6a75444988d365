/*
 * Holds user preferences in memory instead of persisting them. Save methods store their argument
 * in fields inherited from UserPrefsInterface. The language, tutorial, essay and widget-checklist
 * settings are ignored on write or answered with fixed values. Visited pages are kept in a
 * read-only list that is replaced on every change rather than edited in place. After
 * loadTestAccountData runs, authentication holds a fixed value with the Admin role.
 */
package com.taltaza.io.mocks

import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.Authentication
import com.taltaza.io.models.ChecklistResponse
import com.taltaza.io.models.Course
import com.taltaza.io.models.FiltersSetting
import com.taltaza.io.models.Info
import com.taltaza.io.models.ManagePreferences
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.Organization
import com.taltaza.io.models.User
import com.taltaza.io.views.activities.TutorialType

class MockUserPrefs : UserPrefsInterface() {

    /**
     * This is always "en". setAppLanguage below ignores its locale and never calls its callback,
     * so this value cannot change.
     */
    override fun getAppLanguage(): String? = "en"

    override fun setAppLanguage(locale: String, function: (() -> Unit)) { }

    override fun resetCourseHasChanged() { }

    override fun setCourseHasChanged() { }

    override fun resetWidgetChecklist() { }

    override fun saveWidgetChecklist() { }

    override fun setWidgetChecklistItem(id: Long, checked: Boolean?) { }

    override fun setWidgetChecklistItems(checklistResponse: ChecklistResponse) { }

    override fun setPending2FA(pending: Boolean) {
        pending2FA = pending
    }

    override fun setUserHasSeenTutorial(tutorialIsSeen: Boolean, type: TutorialType) { }

    /**
     * This returns true for every TutorialType, and setUserHasSeenTutorial stores nothing.
     */
    override fun hasUserSeenTutorial(type: TutorialType): Boolean = true

    /**
     * A null argument clears the whole list. Otherwise only the given ids are removed: visited [1,
     * 2, 3] with pageIds [2] becomes [1, 3], and ids that were never visited are ignored.
     */
    override fun resetVisitedPages(pageIds: List<Long>?) {
        visitedPages = pageIds?.let { visitedPages.minus(it) } ?: listOf()
    }

    /**
     * Duplicates are skipped, so each id appears at most once, in first-visit order: [1, 3] stays
     * [1, 3] for pageId 3 and becomes [1, 3, 5] for pageId 5.
     */
    override fun visitedPage(pageId: Long) {
        if (visitedPages.contains(pageId)) return
        visitedPages = visitedPages.toMutableList().apply {
            add(pageId)
        }.toList()
    }

    override fun saveEssayAnswer(anwser: String, pageId: Long) { }

    /**
     * This is always null because saveEssayAnswer discards its input.
     */
    override fun fetchEssayAnswer(pageId: Long): String? = null

    override fun resetEssayAnswer(pageId: Long) { }

    /**
     * Returns whatever savePrivacyPolicyUrl last stored.
     */
    override fun fetchPrivacyPolicyUrl(): String? = privacyPolicyUrl

    override fun saveSelectedOrganization(organization: Organization?) {
        this.organization = organization
    }

    override fun saveSelectedCourse(course: Course?) {
        this.course = course
    }

    override fun saveManagePreferences(managePreferences: ManagePreferences?) {
        this.managePreferences = managePreferences
    }

    override fun saveAuthentication(authentication: Authentication?) {
        this.authentication = authentication
    }

    override fun saveActiveUser(user: User?) {
        this.user = user
    }

    override fun savePrivacyPolicyUrl(privacyPolicyUrl: String) {
        this.privacyPolicyUrl = privacyPolicyUrl
    }

    override fun saveRemovedSignings(removedSignings: ArrayList<Info.InfoItem>?) {
        this.removedSignings = removedSignings
    }

    override fun saveSeeMorePages(seeMorePages: Boolean) {
        this.seeMorePages = seeMorePages
    }
    override fun saveSeeMoreFaqs(seeMoreFaqs: Boolean) {
        this.seeMoreFaqs = seeMoreFaqs
    }

    override fun saveSeeMoreStories(seeMoreStories: Boolean) {
        this.seeMoreStories = seeMoreStories
    }

    override fun saveSeeMoreChapters(seeMoreChapters: Boolean) {
        this.seeMoreChapters = seeMoreChapters
    }

    override fun saveFiltersSettingNewHires(filtersSettingNewHires: FiltersSetting?) {
        this.filtersSettingNewHires = filtersSettingNewHires
    }

    override fun saveSeeMoreCheckLists(seeMoreCheckLists: Boolean) {
        this.seeMoreCheckLists = seeMoreCheckLists
    }

    override fun saveSeeMoreGlossaries(seeMoreGlossaries: Boolean) {
        this.seeMoreGlossaries = seeMoreGlossaries
    }

    override fun saveNewHireCourseFilterList(newHireCourseFilterList: List<NewHireCourseStatus>?) {
        this.newHireCourseFilterList = newHireCourseFilterList
    }

    override fun saveSeeMorePeople(seeMorePeople: Boolean) {
        this.seeMorePeople = seeMorePeople
    }

    /**
     * Replaces any previously saved authentication with fixed literal values: the Admin role,
     * 5000, and false as the last argument. Saved authentication is therefore lost when this runs.
     */
    fun loadTestAccountData() {
        authentication = Authentication(
            "resource",
            "tokenType",
            "accessToken",
            5000,
            "refreshToken",
            Authentication.Role.Admin,
            false)
    }
}
