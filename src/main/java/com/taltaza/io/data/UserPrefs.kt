/*
 * Keeps the user's session and screen state in fields inherited from UserPrefsInterface and copies
 * part of it to a private SharedPreferences file. The init block reads the stored JSON back with
 * Moshi. Each value is restored in its own try block, so a corrupt entry is logged and reset
 * without affecting the others. Save methods set the field first and then write it, some with
 * blocking commit() and some with background apply(). Filters, organization and the see-more flags
 * are kept only in memory. Widget checklist changes are written and then broadcast to the widget
 * provider.
 */
package com.taltaza.io.data

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.taltaza.io.R
import com.taltaza.io.getSerializer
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
import com.taltaza.io.views.widgets.TaltazaAppWidgetProvider

class UserPrefs(val context: Context) : UserPrefsInterface() {

    /**
     * Moshi instance used for every JSON read and write in this class.
     */
    private var serializer: Moshi = context.getSerializer()

    private val PREFS_NAME = "user_preferences"
    /**
     * Tutorial keys. The new-release key holds a string value, and the other three hold booleans.
     */
    private val PREF_USER_HAS_SEEN_NEW_RELEASE_TUTORIAL = "USER_HAS_SEEN_NEW_RELEASE_TUTORIAL"
    private val PREF_USER_HAS_SEEN_MANAGER_TUTORIAL = "USER_HAS_SEEN_MANAGER_TUTORIAL"
    private val PREF_USER_HAS_SEEN_INTRODUCTION_TUTORIAL = "USER_HAS_SEEN_INTRODUCTION_TUTORIAL"
    private val PREF_USER_HAS_SEEN_MESSAGES_TUTORIAL = "USER_HAS_SEEN_MESSAGES_TUTORIAL"
    private val PREF_APP_LANGUAGE = "APP_LANGUAGE"

    /**
     * The widget checklist is stored as JSON under this key. pdf_file_url holds the privacy policy
     * URL. Other keys such as "user" or "course" are written inline as literals.
     */
    private val PREF_WIDGET_CHECKLIST = "widgetchecklist"
    private val PREF_PDF_FILE_URL = "pdf_file_url"

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Property initializers and init blocks run in declaration order, so serializer and
     * sharedPrefs are already set here. Moving this block above them would make it read
     * uninitialized properties.
     */
    init {
        try {
            val authenticationJson = sharedPrefs.getString("authentication", null)
            if (authenticationJson != null) {
                // fromJson throws on malformed JSON. The catch then resets the field to null
                // rather than leaving a partly read value.
                authentication = serializer.adapter(Authentication::class.java).fromJson(authenticationJson)
            }
        } catch (e: Exception) {
            Log.e("UserPrefs", e.toString())
            authentication = null
        }

        try {
            val courseJson = sharedPrefs.getString("course", null)
            if (courseJson != null) {
                course = serializer.adapter(Course::class.java).fromJson(courseJson)
            }
        } catch (e: Exception) {
            Log.e("UserPrefs", e.toString())
            course = null
        }

        try {
            val visitedPages = sharedPrefs.getString("visited_pages", null)
            // Pages are stored comma-joined, so "12,40,7" becomes [12, 40, 7]. A single
            // non-numeric token throws NumberFormatException, and the catch empties the whole
            // list.
            if (!visitedPages.isNullOrEmpty()) {
                this.visitedPages = visitedPages.split(",").map { it.toLong() }
            }
        } catch (e: Exception) {
            Log.e("UserPrefs", e.toString())
            visitedPages = emptyList()
        }

        try {
            val userJson = sharedPrefs.getString("user", null)
            if (userJson != null) {
                user = serializer.adapter(User::class.java).fromJson(userJson)
            }
        } catch (e: Exception) {
            Log.e("UserPrefs", e.toString())
            user = null
        }

        try {
            val managePreferencesJson = sharedPrefs.getString("managePreferences", null)
            if (managePreferencesJson != null) {
                managePreferences = serializer.adapter(ManagePreferences::class.java).fromJson(managePreferencesJson)
            }
        } catch (e: Exception) {
            Log.e("managePreferences", e.toString())
            managePreferences = null
        }


        // getBoolean throws ClassCastException if the key holds a non-boolean. pending2FA then
        // becomes null, which is neither true nor false.
        pending2FA = try {
            sharedPrefs.getBoolean("pending2FA", false)
        } catch (e: Exception) {
            Log.e("UserPrefs", e.toString())
            null
        }

        try {
            val widgetChecklistJson = sharedPrefs.getString(PREF_WIDGET_CHECKLIST, null)
            if (!widgetChecklistJson.isNullOrEmpty()) {
                widgetChecklist = serializer.adapter<ChecklistResponse>(Types.newParameterizedType(ChecklistResponse::class.java)).fromJson(widgetChecklistJson)
            }
        } catch (e: Exception) {
            // Unlike the blocks above, this one does not reset widgetChecklist on failure, so the
            // field keeps its inherited initial value.
            Log.e("UserPrefs", e.toString())
        }

        // An absent key yields "", not null.
        privacyPolicyUrl = sharedPrefs.getString(PREF_PDF_FILE_URL, "")
    }

    override fun fetchEssayAnswer(pageId: Long): String? {
        // One key per page, such as "essay_answer42". It returns "" when no answer was saved.
        return sharedPrefs.getString("essay_answer$pageId", "")
    }

    /**
     * Reads storage directly, not the cached privacyPolicyUrl field. Both are updated together in
     * savePrivacyPolicyUrl.
     */
    override fun fetchPrivacyPolicyUrl() = sharedPrefs.getString(PREF_PDF_FILE_URL, "")

    /**
     * Null means no language was ever chosen.
     */
    override fun getAppLanguage(): String? =
        sharedPrefs.getString(PREF_APP_LANGUAGE, null)

    override fun hasUserSeenTutorial(type: TutorialType): Boolean {
        val hasSeenTutorial = when (type) {
            // Only shown for builds that announce new features; seen once the stored version matches
            TutorialType.NewFeatures -> {
                // If the resource differs from "1.78", the tutorial counts as seen. Otherwise it
                // counts as seen only when the stored string equals "1.78". The default "1.0"
                // therefore means not yet seen.
                if (context.getString(R.string.build_has_new_features) != "1.78") {
                    true
                } else {
                    "1.78" == sharedPrefs.getString(PREF_USER_HAS_SEEN_NEW_RELEASE_TUTORIAL, "1.0")
                }
            }

            // Each boolean flag defaults to false, so a fresh install has seen none of these
            // tutorials.
            TutorialType.Manager -> sharedPrefs.getBoolean(PREF_USER_HAS_SEEN_MANAGER_TUTORIAL, false)
            TutorialType.Introduction -> sharedPrefs.getBoolean(PREF_USER_HAS_SEEN_INTRODUCTION_TUTORIAL, false)
            TutorialType.Messages -> sharedPrefs.getBoolean(PREF_USER_HAS_SEEN_MESSAGES_TUTORIAL, false)
        }
        return hasSeenTutorial
    }

    override fun resetCourseHasChanged() {
        // courseChange lives only in memory and is not persisted.
        this.courseChange = false
    }

    override fun resetEssayAnswer(pageId: Long) {
        // The contains check skips opening an editor when there is nothing to remove.
        if (sharedPrefs.contains("essay_answer$pageId")) sharedPrefs.edit().remove("essay_answer$pageId").apply()
    }

    override fun resetVisitedPages(pageIds: List<Long>?) {
        // Null clears everything and deletes the key. A list removes every occurrence of those
        // ids, so [3, 5, 9] minus [5] is stored as "3,9".
        if (pageIds == null) {
            visitedPages = emptyList()
            sharedPrefs.edit().remove("visited_pages").apply()
        } else {
            visitedPages -= pageIds
            // If all ids are removed, "" is stored. Init treats that as empty through
            // isNullOrEmpty.
            sharedPrefs.edit().putString("visited_pages", this.visitedPages.joinToString(",")).apply()
        }
    }

    override fun resetWidgetChecklist() {
        // Stores an empty checklist. Saving it also notifies the widget.
        widgetChecklist = ChecklistResponse(null, emptyList(), emptyList())
        saveWidgetChecklist()
    }

    override fun saveActiveUser(user: User?) {
        this.user = user
        val save = if (user == null) {
            sharedPrefs.edit().remove("user")
        } else {
            val userJson = serializer.adapter(User::class.java).toJson(user)
            sharedPrefs.edit().putString("user", userJson)
        }
        // commit() writes synchronously and blocks the calling thread. Its boolean result is
        // ignored.
        save.commit()
    }

    override fun saveAuthentication(authentication: Authentication?) {
        this.authentication = authentication
        val save = if (authentication == null) {
            sharedPrefs.edit().remove("authentication")
        } else {
            val authenticationJson = serializer.adapter(Authentication::class.java).toJson(authentication)
            sharedPrefs.edit().putString("authentication", authenticationJson)
        }
        // Unlike the user and course saves, this one uses apply(). The field updates at once, and
        // the disk write happens in the background.
        save.apply()
    }

    override fun saveEssayAnswer(anwser: String, pageId: Long) {
        // Kept only in storage; fetchEssayAnswer reads it back by the same page key.
        sharedPrefs.edit().putString("essay_answer$pageId", anwser).apply()
    }

    override fun saveFiltersSettingNewHires(filtersSettingNewHires: FiltersSetting?) {
        // This setter and the ones below for signings and see-more flags only set the field. The
        // values are lost when a new UserPrefs is created.
        this.filtersSettingNewHires = filtersSettingNewHires
    }

    override fun saveManagePreferences(managePreferences: ManagePreferences?) {
        this.managePreferences = managePreferences
        val save = if (managePreferences == null) {
            sharedPrefs.edit().remove("managePreferences")
        } else {
            val managePreferencesJson = serializer.adapter(ManagePreferences::class.java).toJson(managePreferences)
            sharedPrefs.edit().putString("managePreferences", managePreferencesJson)
        }
        save.commit()
    }

    override fun saveNewHireCourseFilterList(newHireCourseFilterList: List<NewHireCourseStatus>?) {
        this.newHireCourseFilterList = newHireCourseFilterList
    }

    override fun savePrivacyPolicyUrl(url: String) {
        // Updates both the cached field and the stored value, so both fetch paths agree.
        this.privacyPolicyUrl = url
        sharedPrefs.edit().putString(PREF_PDF_FILE_URL, url).apply()
    }

    override fun saveRemovedSignings(removedSignings: ArrayList<Info.InfoItem>?) {
        this.removedSignings = removedSignings
    }

    override fun saveSeeMoreChapters(seeMoreChapters: Boolean) {
        this.seeMoreChapters = seeMoreChapters
    }

    override fun saveSeeMoreCheckLists(seeMoreCheckLists: Boolean) {
        this.seeMoreCheckLists = seeMoreCheckLists
    }

    override fun saveSeeMoreFaqs(seeMoreFaqs: Boolean) {
        this.seeMoreFaqs = seeMoreFaqs
    }

    override fun saveSeeMoreGlossaries(seeMoreGlossaries: Boolean) {
        this.seeMoreGlossaries = seeMoreGlossaries
    }

    override fun saveSeeMorePages(seeMorePages: Boolean) {
        this.seeMorePages = seeMorePages
    }

    override fun saveSeeMorePeople(seeMorePeople: Boolean) {
        this.seeMorePeople = seeMorePeople
    }

    override fun saveSeeMoreStories(seeMoreStories: Boolean) {
        this.seeMoreStories = seeMoreStories
    }

    override fun saveSelectedCourse(course: Course?) {
        this.course = course
        val save = if (course == null) {
            sharedPrefs.edit().remove("course")
        } else {
            val courseJson = serializer.adapter(Course::class.java).toJson(course)
            sharedPrefs.edit().putString("course", courseJson)
        }
        save.commit()
    }

    override fun saveSelectedOrganization(organization: Organization?) {
        // Organization is kept in memory only, unlike course and user.
        this.organization = organization
    }

    override fun saveWidgetChecklist() {
        val checkListAdapter = serializer.adapter<ChecklistResponse>(Types.newParameterizedType(ChecklistResponse::class.java));
        val checkListString = checkListAdapter.toJson(widgetChecklist);
        // commit() makes the JSON fully written before the broadcast below is sent.
        sharedPrefs.edit().putString(PREF_WIDGET_CHECKLIST, checkListString).commit();

        // The intent is sent explicitly to TaltazaAppWidgetProvider, so it reaches only that
        // receiver.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // This replaces ACTION_APPWIDGET_UPDATE set by the constructor. The explicit component
        // delivers the broadcast only to TaltazaAppWidgetProvider.
        intent.action = TaltazaAppWidgetProvider.CHECKLIST_REFRESH
        intent.component = ComponentName(context, TaltazaAppWidgetProvider::class.java)
        context.sendBroadcast(intent)
    }

    override fun setAppLanguage(locale: String, function: () -> Unit) {
        // The callback runs only when commit() reports success. On a failed write it is silently
        // skipped.
        val success = sharedPrefs.edit().putString(PREF_APP_LANGUAGE, locale).commit()
        if (success) function.invoke()
    }

    override fun setCourseHasChanged() {
        this.courseChange = true
    }

    override fun setPending2FA(pending: Boolean) {
        this.pending2FA = pending
        // The field and the stored flag change together. The write uses apply(), so it may land
        // after this method returns.
        sharedPrefs.edit().putBoolean("pending2FA", pending).apply()
    }

    override fun setUserHasSeenTutorial(tutorialIsSeen: Boolean, type: TutorialType) {
        val save = when (type) {
            TutorialType.NewFeatures -> {
                if (tutorialIsSeen) {
                    // These are the same two strings that hasUserSeenTutorial compares against.
                    // Passing false stores "1.0", which reads back as unseen.
                    sharedPrefs.edit().putString(PREF_USER_HAS_SEEN_NEW_RELEASE_TUTORIAL, "1.78")
                } else {
                    sharedPrefs.edit().putString(PREF_USER_HAS_SEEN_NEW_RELEASE_TUTORIAL, "1.0")
                }
            }

            TutorialType.Manager -> {
                sharedPrefs.edit().putBoolean(PREF_USER_HAS_SEEN_MANAGER_TUTORIAL, tutorialIsSeen)
            }

            TutorialType.Introduction -> {
                sharedPrefs.edit().putBoolean(PREF_USER_HAS_SEEN_INTRODUCTION_TUTORIAL, tutorialIsSeen)
            }

            TutorialType.Messages -> {
                sharedPrefs.edit().putBoolean(PREF_USER_HAS_SEEN_MESSAGES_TUTORIAL, tutorialIsSeen)
            }
        }
        save.apply()
    }

    override fun setWidgetChecklistItem(id: Long, checked: Boolean?) {
        // When no item matches the id, nothing is changed or saved.
        val checkListItem = widgetChecklist?.checklists?.firstOrNull { it.id == id };

        if(checkListItem != null) {
            checkListItem.let {
                // A null argument toggles the flag, so true becomes false. A non-null argument
                // sets it outright. The item is changed in place inside widgetChecklist before the
                // whole list is saved.
                it.checked = checked ?: !it.checked
            }
            saveWidgetChecklist();
        }
    }

    override fun setWidgetChecklistItems(checklistResponse: ChecklistResponse) {
        // Replaces the whole checklist, then persists it and notifies the widget.
        widgetChecklist = checklistResponse
        saveWidgetChecklist();
    }

    override fun visitedPage(pageId: Long) {
        // Duplicates are ignored, so each page id is stored at most once.
        if(visitedPages.contains(pageId)) return

        // Copies into a new list before appending, so [12, 40] plus 7 is persisted as "12,40,7".
        this.visitedPages = this.visitedPages.toMutableList().apply { add(pageId) }
        sharedPrefs.edit().putString("visited_pages", this.visitedPages.joinToString(",")).apply()
    }

}
