/*
 * Records app usage with Firebase Analytics: logAnalyticsEvent packs optional item fields into a
 * Bundle and logs it under an event name, and logScreen reports the current screen of an activity.
 * Both methods share one lazily fetched FirebaseAnalytics instance, so either may be called first
 * and no setup call is needed. The companion object holds string constants for event and screen
 * names, grouped under feature headings.
 */
package com.taltaza.io.services

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsService {
    /**
     * Null until the first logging call, then filled from whichever Context reaches either method
     * first and reused after that; FirebaseAnalytics.getInstance returns a process-wide singleton,
     * so the Context used does not change which client is stored.
     */
    var firebaseInstance: FirebaseAnalytics? = null

    constructor()

    /**
     * Every optional argument defaults to null, and a null is still written into the Bundle under
     * its key, so all four keys are present even when only the event name is given; for example
     * logAnalyticsEvent(ctx, sendMessage, id = "42") logs "send_message" with ITEM_ID "42" and
     * null name, content type and full_text entries.
     */
    fun logAnalyticsEvent(context: Context, event: String, id: String? = null, name: String? = null, full_text: String? = null, contentType: String? = null) {

        // Fetched here rather than in the constructor because the no-argument constructor has no
        // Context to pass.
        if (firebaseInstance == null) {
            firebaseInstance = FirebaseAnalytics.getInstance(context)
        }

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        // Plain string key rather than a FirebaseAnalytics.Param constant, so it is sent as a
        // custom parameter.
        bundle.putString("full_text", full_text)


        // The field is a public nullable var, so Kotlin cannot smart-cast it after the check above
        // and the safe call is needed to compile.
        firebaseInstance?.logEvent(event, bundle)
    }

    /**
     * A null screenClassOverride leaves Firebase to use the activity's class name; Firebase
     * requires setCurrentScreen to be called on the main thread.
     */
    fun logScreen(actvity: AppCompatActivity, screenName: String? = null, screenClassOverride: String? = null) {

        // An AppCompatActivity is a Context, so this creates or reuses the same instance
        // logAnalyticsEvent uses.
        if (firebaseInstance == null) {
            firebaseInstance = FirebaseAnalytics.getInstance(actvity)
        }

        firebaseInstance?.setCurrentScreen(actvity, screenName, screenClassOverride)
    }

    /**
     * Only the string value reaches Firebase, never the constant's name, and several differ, e.g.
     * editedFirstDay sends "firstday" and invalidInvationCode sends "declined_invitation_code".
     * Changing a value starts a new series in the reports, so rename constants rather than values
     * when tidying. Firebase accepts event names of up to 40 letters, digits and underscores
     * starting with a letter.
     */
    companion object {
        /**
         * Adding and removing participants are separate names, so each action is counted on its
         * own.
         */
        const val addParticipant                                        = "add_participant"
        const val removeParticipant                                     = "remove_participant"
        /**
         * The general attachment event; the three below split sends by kind: image, PDF and GIF.
         */
        const val sendAttachment                                        = "send_attachments"
        const val sendImageAttachment                                   = "send_image_attachments"
        const val sendPdfAttachment                                     = "send_pdf_attachments"
        const val sendGifAttachment                                     = "send_gif_attachments"
        const val searchMessage                                         = "search_message"
        const val sendMessage                                           = "send_message"
        const val removeMyConversation                                  = "remove_my_conversation"
        /**
         * Pairs with removeMyConversation; the string reported is restore_archived_conversation.
         */
        const val restoreMyConversation                                 = "restore_archived_conversation"
        const val editGroup                                             = "edit_group"

        // Groups
        const val editGroupAvatar                                       = "edit_group_avatar"
        /**
         * Beyond the general editGroup above, avatar, name and participant changes each get their
         * own name so they can be counted apart.
         */
        const val selectGroupAvatar                                     = "select_group_avatar"
        const val editGroupName                                         = "edit_group_name"
        const val editGroupParticipantList                              = "edit_group_participant_list"
        const val createGroup                                           = "create_group"
        const val removeGroup                                           = "remove_group"

        // Archives
        const val listArchivedConversations                             = "see_archived_list"
        /**
         * Opening and closing the archive list are separate events; opening is reported as
         * see_archived_list.
         */
        const val closeArchivedConversations                            = "close_archived_list"

        // Onboarding Tutorial
        const val tutorialScreen                                        = "tutorial_screen"
        /**
         * Screen names for the general and manager tutorials, followed by the introduction and
         * messages steps.
         */
        const val tutorialManagerScreen                                 = "tutorial_manager_screen"
        const val tutorialIntroduction                                  = "tutorial_introduction"
        const val tutorialMessages                                      = "tutorial_messages"

        // Course functionality
        const val selectedCourse                                        = "selected_a_course"
        /**
         * Course progress runs story, chapter opened, chapter finished; the show values mark when
         * a completion or rating view was displayed.
         */
        const val openedStory                                           = "opened_story"
        const val finishedChapter                                       = "finished_chapter"
        const val openedChapter                                         = "opened_chapter"
        const val showChapterFinished                                   = "show_chapter_finished"
        const val showStoryFinished                                     = "show_story_finished"
        const val showCourseRating                                      = "show_course_rating"
        const val openedMoreCoursesList                                 = "opened_more_courses_list"
        const val openedNotificationItem                                = "opened_notification_item"
        const val openedKnowledgeItem                                   = "opened_knowledge_item"
        const val knowledgeItemDetailScreen                                   = "knowledge_item_detail"



        /**
         * One full-screen name per media kind, so video, image, YouTube and embedded content are
         * counted separately.
         */
        const val videoFullScreen                                       = "video_full_screen"
        const val imageFullScreen                                       = "image_full_screen"
        const val youtubeFullScreen                                     = "youtube_full_screen"
        const val embedFullScreen                                       = "embed_full_screen"

        // Manager Tabs
        const val knowledgeListScreen                                   = "knowledge_list"
        /**
         * userSearchBar here and userSearchBarAddNewHire further down share the user_search_bar
         * prefix, so both can be filtered together.
         */
        const val peopleFinderScreen                                    = "people_finder"
        const val favoriteScreen                                        = "favorite_screen"
        const val newHiresScreen                                        = "new_hires_screen"
        const val userSearchBar                                         = "user_search_bar"


        // Navigation
        const val checkinTabScreen                                      = "checkin_tab"
        /**
         * The first five values end in _tab; the rest name other screens.
         */
        const val journeyTabScreen                                      = "journey_tab"
        const val knowledgeTabScreen                                    = "knowledge_tab"
        const val messagingTabScreen                                    = "messaging_tab"
        const val managerTabScreen                                      = "manager_tab"
        const val userProfileScreen                                     = "user_profile"
        const val myIntroductionScreen                                  = "my_introduction_screen"
        const val yourAccountScreen                                     = "your_account"
        const val courseListScreen                                      = "course_list"

        // Introduction Screen
        const val seeTutorial                                           = "see_tutorial"
        /**
         * Opening the welcome video is reported as opened_video_welcome_message.
         */
        const val openedFollowerProfile                                 = "opened_follower_profile"
        const val expandFollowersList                                   = "expand_followers_list"
        const val openedWelcomeVideo                                    = "opened_video_welcome_message"

        // Edit profile Screen
        const val editUserScreen                                        = "edit_user_profile"
        /**
         * editUserScreen names the screen and openedEditProfile the act of opening it; each edited
         * value after these marks one changed field.
         */
        const val openedEditProfile                                     = "opened_edit_profile"
        const val editedFirstName                                       = "edited_first_name"
        const val editedLastName                                        = "edited_last_name"
        const val editedProfilePicture                                  = "edited_profile_picture"
        /**
         * Unlike its neighbours this value has no edited_ prefix, so a filter on edited_ in the
         * reports leaves it out.
         */
        const val editedFirstDay                                        = "firstday"
        const val editedDepartment                                      = "edited_department"
        const val editedJobTitle                                        = "edited_job_title"
        const val editedBio                                             = "edited_bio"
        const val editedPhoneNumber                                     = "edited_phone_number"
        const val editedMyIntroduction                                  = "edited_my_introduction"
        const val editedEmail                                           = "edited_email"
        const val editedSkype                                           = "edited_skype"
        const val editedLinkedIn                                        = "edited_linkedIn"

        /**
         * All three values start with see_, like seeTutorial above, so they can be filtered
         * together.
         */
        const val seeIntroductionTutorial                               = "see_introduction_tutorial"
        const val seeMessagesTutorial                                   = "see_messages_tutorial"
        const val seeProgressTab                                        = "see_progress_tab"

        // Shortcuts
        const val instagramColleague                                    = "checked_instagram_of_colleague"
        /**
         * Each network or channel has its own value, so the way a colleague was reached can be
         * counted.
         */
        const val twitterColleague                                      = "checked_twitter_of_colleague"
        const val linkedInColleague                                     = "checked_linkedin_of_colleague"
        const val facebookColleague                                     = "checked_facebook_of_colleague"
        const val skypeColleague                                        = "checked_skype_of_colleague"
        const val emailedColleague                                      = "emailed_a_colleague"
        const val calledColleague                                       = "called_a_colleague"

        // Favorites
        const val pressedFavoriteStar                                   = "pressed_favorite_star"

        // Hr Form
        const val closeHrForm                                           = "close_hr_form"
        /**
         * Closing and submitting the form are separate names; submitting is reported as
         * submit_form_answers.
         */
        const val submitHrForm                                          = "submit_form_answers"

        // UserSearchBar
           const val userSearchBarAddNewHire                            = "user_search_bar_add_new_hire"

        // New Hires Screen
        const val openNewHireProfile                                    = "open_new_hire_profile"
        /**
         * Adding a new hire is reported as add_new_hire_confirm and removal as remove_new_hire.
         */
        const val openNewHireChecklist                                  = "open_new_hire_checklist"
        const val addNewHireConfirm                                     = "add_new_hire_confirm"
        const val removeNewHire                                         = "remove_new_hire"
        const val newHireShowMore                                       = "new_hire_show_more"
        /**
         * Reported as press_arrow_to_expand_new_hire, the string to search for in the reports.
         */
        const val pressArrowToExpancNewHire                             = "press_arrow_to_expand_new_hire"


        // Forward new hire to new manager
        const val forwardNewHireDialog                                  = "forward_new_hire_dialog"
        /**
         * The forward and assign dialogs are named apart from the final forward_to_new_manager
         * action.
         */
        const val assignNewHireDialog                                   = "assign_new_hire_dialog"
        const val forwardToNewManager                                   = "forward_to_new_manager"

        // Invitation
        const val acceptNewHireInvitation                               = "accept_new_hire_invitation"
        /**
         * Accepting and declining are two names, so their counts can be compared directly.
         */
        const val declineNewHireInvitation                              = "decline_new_hire_invitation"

        // Messaging Screen
        const val createNewConversation                                 = "create_new_conversation"

        // New Hire Checklist Screen
        const val checkedChecklistItem                                  = "checked_checklist_item"
        /**
         * Distinct from checkedNewhireChecklistItem and uncheckedNewhireChecklistItem below, whose
         * values contain newhire.
         */
        const val uncheckedChecklistItem                                = "unchecked_checklist_item"

        // New Hires Checklist Screen
        const val newHiresChecklistFilterScreen                         = "new_hires_checklistfilterscreen"
        /**
         * Two screen names, the filter screen and the checklist screen, followed by the actions
         * taken on them.
         */
        const val newHiresChecklistScreen                               = "new_hires_checklistscreen"
        const val checkedNewhireChecklistItem                           = "checked_newhire_checklist_item"
        /**
         * The string sent is unchecked_newhire_hecklist_item; reports must be queried by that
         * exact value.
         */
        const val uncheckedNewhireChecklistItem                         = "unchecked_newhire_hecklist_item"
        const val pressedProgressGauge                                  = "pressed_progress_gauge"
        const val pressedInfoSpot                                       = "pressed_info_spot"
        const val calledNewHire                                         = "called_new_hire"

        // Widgets
        const val installedChecklistWidget                              = "installed_checklist_widget"
        /**
         * Widget events cover installing, clicking to install, deleting, opening the app and
         * toggling a checklist item.
         */
        const val deleteChecklistWidget                                 = "delete_checklist_widget"
        const val openAppFromWidget                                     = "open_app_from_widget"
        const val clickInstallWidget                                    = "click_install_checklist_widget"
        const val toggleWidgetChecklistWidgetItem                       = "toggle_widget_checklist_item"

        // Login Screen
        const val loginScreen                                           = "login_screen"
        const val ssoScreen                                             = "sso_screen"
        /**
         * Reported as create_account_image_uploaded, worded differently from the constant.
         */
        const val userUploadeImageCreateAccount                         = "create_account_image_uploaded"
        // Privacy popup
        const val acceptedPrivacyPopup                                  = "accepted_privacy_popup"
        /**
         * Showed, accepted and declined are three names, so acceptance rate is accepted over
         * showed; 80 accepted of 100 showed gives 80%.
         */
        const val declinedPrivacyPopup                                  = "declined_privacy_popup"
        const val showedPrivacyPopup                                    = "showed_privacy_popup"


        // Validate Account Screen
        const val validatedInvationCode                                 = "validated_invitation_code"
        /**
         * An invalid code is reported under declined_invitation_code, a valid one under
         * validated_invitation_code.
         */
        const val invalidInvationCode                                   = "declined_invitation_code"
        const val createAccountScreen                                   = "create_account_screen"
        const val createAccountSuccesFully                              = "created_account_succesfully"


        // Hr Form Screen
        const val hrFormScreen                                          = "hr_form_screen"
        /**
         * hrFormScreen names the screen, showHrForm marks its display, and the navigation value is
         * the generic use_navigation_buttons.
         */
        const val showHrForm                                            = "show_hr_form"
        const val useNavigationButtonsHrForm                            = "use_navigation_buttons"

        // Tips and Tricks Screen
        const val searchTipsTricks                                      = "search_tips_tricks"
        const val openTipsAndTricks                                     = "open_tips_and_tricks"

        // Language settings
        const val differentLanguageAppAndContent                        = "different_language"
        /**
         * different_language and same_language form a pair, and language_selector names the
         * screen.
         */
        const val sameLanguageAppAndContent                             = "same_language"
        const val languageScreen                                        = "language_selector"
        const val selectedLanguage                                      = "selected_a_language"

        // recoverPassword
        const val recoverPasswordScreen                                 = "recover_password_screen"
        /**
         * The screen name and a completed recovery are separate, so started and finished
         * recoveries can be compared.
         */
        const val recoveredPassword                                     = "recovered_a_password"

        // data privacy
        const val dataDeleteRequest                                      = "data_delete_request"

        // logged out
        const val loggedOut                                             = "logged_out"
    }

}
