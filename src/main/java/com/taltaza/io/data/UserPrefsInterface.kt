/*
 * Holds the app's cached session and preference state (selected organization, course, user,
 * authentication, filters, "see more" flags, visited pages, widget checklist, privacy policy URL)
 * as readable properties with protected setters, and declares the abstract operations a concrete
 * store must supply to save, fetch and reset it. Only a subclass can assign these fields, so
 * outside code reads the properties and changes state through the abstract save, set and reset
 * methods. Essay answers and tutorial flags have no cached field here and are reached only through
 * abstract methods.
 */
package com.taltaza.io.data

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

abstract class UserPrefsInterface {
    var organization: Organization? = null
        /**
         * Renaming the JVM getter to organization() stops it clashing with the explicit
         * getOrganization() below, which would otherwise have the same JVM signature; course,
         * authentication, filtersSettingNewHires and removedSignings use the same rename for the
         * same reason.
         */
        @JvmName("organization") get
        protected set
    var course: Course? = null
        @JvmName("course") get
        protected set
    var user: User? = null
        protected set
    var authentication: Authentication? = null
        @JvmName("authentication") get
        protected set
    var newHireCourseFilterList: List<NewHireCourseStatus>? = null
        protected set
    /**
     * A nullable Boolean has three states: null means no value has been set yet, which is
     * different from false; pending2FA works the same way.
     */
    var courseChange: Boolean? = null
        protected set
    var filtersSettingNewHires: FiltersSetting? = null
        @JvmName("filtersSettingNewHires") get
        protected set
    var pending2FA: Boolean? = null
        protected set
    /**
     * Each "see more" flag starts false and, like the other fields, can be changed only by a
     * subclass.
     */
    var seeMorePages = false
        protected set
    var seeMoreChapters = false
        protected set
    var seeMoreFaqs = false
        protected set
    var seeMoreGlossaries = false
        protected set
    var seeMoreStories = false
        protected set
    var seeMorePeople = false
        protected set
    var seeMoreCheckLists = false
        protected set
    /**
     * Starts as an empty list rather than null, so readers can iterate it without a null check.
     */
    var visitedPages: List<Long> = emptyList()
        protected set
    var managePreferences: ManagePreferences? = null
        protected set
    /**
     * Starts as a non-null empty response (null first field, two empty lists), so readers see an
     * empty checklist rather than null until a subclass replaces it.
     */
    var widgetChecklist: ChecklistResponse? = ChecklistResponse(null, emptyList(), emptyList())
        protected set
    var removedSignings: ArrayList<Info.InfoItem>? = null
        @JvmName("removedSignings") get
        protected set
    /**
     * Defaults to an empty string rather than null, although the type allows null.
     */
    var privacyPolicyUrl: String? = ""
        protected set

    /**
     * Function forms of the properties above, for callers that read them as getters.
     */
    fun getOrganization() = organization
    fun getCourse() = course
    fun getAuthentication() = authentication
    fun getFiltersSettingNewHires() = filtersSettingNewHires
    fun getRemovedSignings() = removedSignings

    /**
     * There is no backing field; every read calls getAppLanguage(), so the value always comes from
     * the subclass, and the JvmName avoids a clash with that method's own JVM signature
     * getAppLanguage().
     */
    val appLanguage: String?
        @JvmName("appLanguage") get() = getAppLanguage()


    abstract fun saveSeeMorePages(seeMorePages: Boolean)
    abstract fun saveSeeMoreChapters(seeMoreChapters: Boolean)
    abstract fun saveSeeMoreFaqs(seeMoreFaqs: Boolean)
    abstract fun saveSeeMoreGlossaries(seeMoreGlossaries: Boolean)
    abstract fun saveSeeMoreStories(seeMoreStories: Boolean)
    abstract fun saveSeeMorePeople(seeMorePeople: Boolean)
    abstract fun saveSeeMoreCheckLists(seeMoreCheckLists: Boolean)

    abstract fun saveSelectedOrganization(organization: Organization?)
    abstract fun saveActiveUser(user: User?)
    abstract fun saveAuthentication(authentication: Authentication?)
    abstract fun saveSelectedCourse(course: Course?)
    abstract fun getAppLanguage(): String?
    abstract fun setUserHasSeenTutorial(tutorialIsSeen: Boolean, type: TutorialType)
    abstract fun hasUserSeenTutorial(type: TutorialType): Boolean
    abstract fun saveEssayAnswer(anwser: String, pageId: Long)
    abstract fun saveNewHireCourseFilterList(newHireCourseFilterList: List<NewHireCourseStatus>?)
    abstract fun saveFiltersSettingNewHires(filtersSettingNewHires: FiltersSetting?)
    abstract fun fetchEssayAnswer(pageId: Long): String?
    abstract fun resetEssayAnswer(pageId: Long)
    abstract fun resetCourseHasChanged()
    abstract fun setCourseHasChanged()
    abstract fun setPending2FA(pending: Boolean)
    abstract fun visitedPage(pageId: Long)
    /**
     * The list is nullable, so implementations have to handle a null argument as well as an empty
     * one.
     */
    abstract fun resetVisitedPages(pageIds: List<Long>?)
    abstract fun saveManagePreferences(managePreferences: ManagePreferences?)
    abstract fun setWidgetChecklistItems(checklistResponse: ChecklistResponse)
    abstract fun saveWidgetChecklist()
    abstract fun resetWidgetChecklist()
    abstract fun setWidgetChecklistItem(id: Long, checked: Boolean?)
    abstract fun saveRemovedSignings(removedSignings: ArrayList<Info.InfoItem>?)
    /**
     * Takes a no-argument callback alongside the locale string; when it runs is decided by the
     * implementation.
     */
    abstract fun setAppLanguage(locale: String, function: () -> Unit)
    abstract fun savePrivacyPolicyUrl(privacyPolicyUrl: String)
    abstract fun fetchPrivacyPolicyUrl(): String?
}
