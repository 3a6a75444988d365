/*
 * Holds the manager screens' data as LiveData fields for the UI to observe, filled by calls to the
 * injected manager, course and checklist services. Most fetch methods follow one pattern: raise a
 * loading flag, call a service with a callback, publish the result only when its data is non-null,
 * then lower the flag. Accepting or declining an invitation raises doneFlag and updateFlag and, on
 * success, reloads newHires with an empty search term. Toggling a checklist entry changes the
 * published list first and only then sends the new state to the server, with an empty callback.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.taltaza.io.PlayerApplication
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.ManagerCheckListItem
import com.taltaza.io.models.ManagerChecklistResponse
import com.taltaza.io.models.ManagerIntroduction
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireChapter
import com.taltaza.io.models.NewHireList
import com.taltaza.io.models.NewHireStory
import com.taltaza.io.models.Response
import com.taltaza.io.models.TipsAndTricksResponse
import com.taltaza.io.models.User
import com.taltaza.io.models.setChecked
import com.taltaza.io.services.CheckListService
import com.taltaza.io.services.CourseService
import com.taltaza.io.services.ManagerService
import okhttp3.ResponseBody

/**
 * Every callback here assigns through LiveData's value setter, which Android permits only on the
 * main thread.
 */
class ManagerViewModel(
    val managerService: ManagerService,
    val courseService: CourseService,
    val checkListService: CheckListService
) : ViewModel() {

    val newHires = MutableLiveData<List<NewHire>>()

    val newHireStories = MutableLiveData<List<NewHireStory>>()
    val newHireChapters = MutableLiveData<List<NewHireChapter>>()

    val confirmedNewHires = MutableLiveData<NewHireList>()
    val pendingNewHires = MutableLiveData<NewHireList>()
    val profileNewHire = MutableLiveData<NewHire>()
    val allNewHires = MutableLiveData<List<NewHire>>()

    /**
     * Shared by most fetch methods and by accept, decline and resend, so each of those callbacks
     * lowers it when it returns, whatever other request is still running.
     */
    val loading = MutableLiveData<Boolean>()
    val loadingMyIntroduction = MutableLiveData<Boolean>()

    val myIntroduction = MutableLiveData<ManagerIntroduction>()

    val tipsAndTricks = MutableLiveData<TipsAndTricksResponse>()
    val loadingTipsAndTricks = MutableLiveData<Boolean>()

    val loadingCheckList = MutableLiveData<Boolean>()
    val checkListItems = MutableLiveData<ManagerChecklistResponse>()

    val availableManagers = MutableLiveData<List<User>>()
    val isAvailableManagersLoading = MutableLiveData<Boolean>()

    /**
     * Both flags are set true in several places but never set back to false within this class.
     */
    val updateFlag = MutableLiveData<Boolean>()
    val doneFlag = MutableLiveData<Boolean>()

    val selectedManager = MutableLiveData<User>()

    /**
     * sendIntroduction defaults to false; the same service call with true as its second argument
     * is what distinguishes accepting from declining.
     */
    fun acceptInvitation(newHireId: Long, sendIntroduction:Boolean = false) {
        loading.value = true
        managerService.confirmNewHireInvitation(newHireId, true, sendIntroduction) {
            // Recorded before the result is checked, so it is set even when the confirmation
            // returns no data.
            PlayerApplication.lastAcceptedUserId = newHireId
            if (it.data != null) {
                doneFlag.value = true
                updateFlag.value = true
                getNewHires("")
            }
            // Reached on success and failure alike, so observers of doneFlag cannot tell the two
            // apart from this flag.
            doneFlag.value = true
            loading.value = false
            updateFlag.value = true
        }
    }

    fun addNewHire(newHireId: Long, completion: (Response<ResponseBody>)->Unit){
        managerService.addNewHire(newHireId, completion)
    }

    fun declineInvitation(newHireId: Long) {
        loading.value = true
        // A decline never sends an introduction, so false is fixed for the third argument.
        managerService.confirmNewHireInvitation(newHireId, false, false) {
            if (it.data != null) {
                updateFlag.value = true
                getNewHires("")
            }
            doneFlag.value = true
            loading.value = false
            updateFlag.value = true
        }
    }

    fun forwardToExistingManager(newHireId: Long, managerId: Long, eventType:String, completion: (Response<ResponseBody>)->Unit) {
        managerService.forwardToExistingManager(newHireId, managerId, eventType, completion)
        // Raised as soon as the request is started, before the service calls completion.
        updateFlag.value = true
    }

    fun forwardToNewManager(newHireId: Long, email: String, firsName: String, lastName: String, eventType:String, completion: (Response<ResponseBody>)->Unit) {
        managerService.forwardToNewManager(newHireId, email, firsName, lastName, eventType, completion)
        updateFlag.value = true
    }

    fun getAllNewHires(searchTerm: String) {
        loading.value = true
        managerService.getAllNewHires(searchTerm) {
            if (it.data != null) {
                allNewHires.value = it.data
            }
            loading.value = false
        }
    }

    fun getAvailableManagers(){
        isAvailableManagersLoading.value = true
        managerService.getAvailableManagers {
            if(it.data != null){
                availableManagers.value = it.data
            }
            isAvailableManagersLoading.value = false
        }
    }

    /**
     * A null page is passed to the service unchanged.
     */
    fun getConfirmedNewHires(searchTerm: String, page: Int?) {
        loading.value = true
        managerService.getConfirmedNewHires(searchTerm, page) {
            if (it.data != null) {
                confirmedNewHires.value = it.data
            }
            loading.value = false
        }
    }

    fun getMyIntroduction() {
        loadingMyIntroduction.value = true
        managerService.getMyIntroduction {
            if (it.data != null) {
                myIntroduction.value = it.data
            }
            loadingMyIntroduction.value = false
        }
    }

    fun getNewHireChapters(userId: Long, courseId: Long) {
        loading.value = true
        managerService.getNewHireChapters(userId, courseId) {
            if (it.data != null) {
                newHireChapters.value = it.data
            }
            loading.value = false
        }
    }

    fun getNewHireStories(userId: Long, courseId: Long) {
        loading.value = true
        managerService.getNewHireStories(userId, courseId) {
            if (it.data != null) {
                newHireStories.value = it.data
            }
            loading.value = false
        }
    }

    fun getNewHires(searchTerm: String) {
        loading.value = true
        managerService.getNewHires(searchTerm) {
            // Raised on every response, including one whose data is null.
            updateFlag.value = true
            if (it.data != null) {
                newHires.value = it.data
            }
            loading.value = false
        }
    }

    fun getNewHiresChecklist() {
        loadingCheckList.value = true
        checkListService.fetchManagerChecklistItems {
            it.data?.let {
                checkListItems.value = it
            }
            loadingCheckList.value = false
        }
    }

    fun getPendingNewHires(searchTerm: String, page: Int?) {
        loading.value = true
        managerService.getPendingNewHires(searchTerm, page) {
            if (it.data != null) {
                pendingNewHires.value = it.data
            }
            loading.value = false
        }
    }

    fun getProfileNewHire(newHireId: Long) {
        loading.value = true
        managerService.getProfileNewHire(newHireId) {
            if (it.data != null) {
                profileNewHire.value = it.data
            }
            loading.value = false
        }
    }

    fun getTipsAndTricks(search: String) {
        loadingTipsAndTricks.value = true
        // When appLanguage is null, "gb" is sent; a response is published only if its tips field
        // is non-null, not merely its data.
        managerService.getTipsAndTricks(courseService.userPrefs.appLanguage ?: "gb", search) {
            if (it.data?.tips != null) {
                tipsAndTricks.value = it.data
            }
            loadingTipsAndTricks.value = false
        }
    }

    fun markNotificationAsSeen(notification: CourseNotification) {
        courseService.markNotificationAsSeen(notification.id)
    }

    fun resendIntroduction(newHireId: Long) {
        loading.value = true
        // The response is not inspected, so doneFlag is raised whether or not the resend produced
        // data.
        managerService.resendIntroduction(newHireId) {
            it.data
            doneFlag.value = true
            loading.value = false
            doneFlag.value = true
        }
    }

    fun saveMyIntroduction(contentType:String?, uri: String?, myIntroductionTitle: String?, myIntroductionText: String?, completion: (Response<ResponseBody>) -> Unit) {
        // Nothing in this class lowers loadingMyIntroduction after a save; only
        // getMyIntroduction's callback sets it false.
        loadingMyIntroduction.value = true
        managerService.saveMyIntroduction(contentType, uri, myIntroductionTitle, myIntroductionText, completion)
    }

    fun setSelectedManager(manager: User) {
        selectedManager.value = manager
    }

    fun toggleManagerCheckListItem(item: ManagerCheckListItem) {
        // Returns without any change when no checklist response is loaded yet or when its
        // checklist part is null.
        val (title, checklists, subCategories, filters) = checkListItems.value ?: return
        // toMutableList copies the list but not its elements, so the entry changed below is the
        // same object held by the previously published response.
        val updatedChecklist = checklists?.toMutableList() ?: return
        // An entry is identified by its checklist item together with its user
        val itemIndex = updatedChecklist.indexOfFirst { it.checklistitem.id == item.checklistitem.id && it.user.id == item.user.id }
        // Returns when no entry matches, so the server is not contacted for an unknown item.
        if (itemIndex == -1) return
        // The new state comes from the passed item, not from the stored entry: an item with
        // checked false leads to setChecked(true).
        updatedChecklist[itemIndex].checklistitem = item.setChecked(!item.checklistitem.checked)
        // A new response object is published so observers receive a fresh value rather than the
        // same list instance.
        this.checkListItems.value = ManagerChecklistResponse(title, updatedChecklist.toList(), subCategories, filters)
        // Sends the state read back from the updated entry; the empty callback means a failed
        // request leaves the local toggle in place.
        checkListService.toggleManagerCheckListItem(item.checklistitem.id, item.user.id, updatedChecklist[itemIndex].checklistitem.checked) {
        }
    }
}
