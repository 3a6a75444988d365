/*
 * Keeps an in-progress sign-up draft as a CreateUser in tempUser and stores every change through
 * the repository. On construction, initUser loads the first stored draft, or an empty one if none
 * is stored. Until that load finishes, tempUser is null and every setter, createAccount and
 * validateAccount return without doing anything. Each setter copies the draft with one field
 * changed and passes it to saveAccount. Results from accountService reach observers through the
 * SingleLiveEvent fields, and validateInvitationCode merges the invitation data into the draft.
 */
package com.taltaza.io.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.taltaza.io.data.db.models.create_account.CreateUser
import com.taltaza.io.data.repository.CreateUserRepository
import com.taltaza.io.data.repository.CreateUserRepositoryImpl
import com.taltaza.io.extensions.parseUSDate
import com.taltaza.io.models.AccountResponse
import com.taltaza.io.models.GroupItem
import com.taltaza.io.services.AccountService
import com.taltaza.io.util.SingleLiveEvent
import com.taltaza.io.viewmodel.base.RxViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date
import org.joda.time.DateTime

class CreateAccountViewModel(
    context: Context,
    private val accountService: AccountService
) : RxViewModel() {
    private var repository: CreateUserRepository = CreateUserRepositoryImpl(context)
    val tempUser: MutableLiveData<CreateUser> = MutableLiveData()

    /**
     * Carries the invitation data and the error together, so either side may be null.
     */
    val invitationCodeCheck =
        SingleLiveEvent<Pair<AccountResponse?, Exception?>>()
    /**
     * Set to null when the service reports an error, otherwise to the returned data.
     */
    val accountCreation = SingleLiveEvent<AccountResponse?>()
    /**
     * Receives the service's error, which is null when validation reported none.
     */
    val accountValidationCheck = SingleLiveEvent<Exception?>()

    val policyLink = MutableLiveData<String?>()

    init {
        initUser()
    }

    private fun initUser() {
        // An empty stored list yields CreateUser.emptyUser(), so tempUser is non-null once this
        // succeeds; any stored drafts after the first are ignored.
        repository.getCreateUsers()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    tempUser.value = if (it.isNotEmpty()) it.first() else CreateUser.emptyUser()
                }
            ).addTo(disposables)
    }

    /**
     * tempUser is replaced before the write, so the next setter starts from the values just set.
     */
    private fun saveAccount(user: CreateUser) {
        tempUser.value = user
        // The write has no handlers, so a failed save leaves tempUser ahead of the stored copy.
        repository.saveCreateUser(user)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy().addTo(disposables)
    }

    fun createAccount(
        profileImage: String,
        contentType: String,
        firstName: String,
        lastName: String,
        firstDay: String,
        selectedGroupsIds: List<Long>
    ) {
        // The invitation code, email and password come from the draft, and the profile fields come
        // from the arguments.
        val user = tempUser.value
        if (user == null) return

        accountService.createAccountProfile(
            user.invitationCode,
            user.email,
            user.password,
            profileImage,
            contentType,
            firstName,
            lastName,
            firstDay,
            ArrayList(selectedGroupsIds)
        ) {
            accountCreation.value = if (it.error != null) null else it.data
        }
    }

    fun deleteAll() {
        repository.deleteAll()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onComplete = {
                Log.d("CreateAccountViewModel", "Removed data from DB")
            }).addTo(disposables)
    }

    fun email(): String = tempUser.value?.email ?: ""

    fun firstName(): String = tempUser.value?.firstName ?: ""

    /**
     * Returns a fresh mutable copy of the draft's group list, so changes to it do not reach the
     * draft.
     */
    val groups: List<GroupItem> get() = tempUser.value?.selectedGroupIds?.toMutableList() ?: arrayListOf()

    val password get() = tempUser.value?.password ?: ""

    val shouldAskFirstDay get() = tempUser.value?.shouldAskFirstDay ?: false

    val strongPassword get() = tempUser.value?.strongPassword ?: false

    fun imageUri(): String = tempUser.value?.imageUrl ?: ""

    fun lastName(): String = tempUser.value?.lastName ?: ""

    fun selectGroup(
        groupItem: GroupItem,
        selected: Boolean
    ) {
        // The matching GroupItem's checked flag is changed in place inside the draft's own list
        // before the copy is made. An id that matches nothing still leads to a save of the
        // unchanged list.
        val selectedGroupIds = tempUser.value?.selectedGroupIds?.apply {
            firstOrNull { it.id == groupItem.id }?.apply { checked = selected }
        }
        tempUser.value?.copy(selectedGroupIds = selectedGroupIds)?.let {
            saveAccount(it)
        }
    }

    fun setEmail(value: String) {
        tempUser.value?.copy(email = value)?.let {
            saveAccount(it)
        }
    }

    fun setFirstDay(value: Date) {
        tempUser.value?.copy(firstDay = value)?.let {
            saveAccount(it)
        }
    }

    fun setFirstName(value: String) {
        tempUser.value?.copy(firstName = value)?.let {
            saveAccount(it)
        }
    }

    fun setImageUrl(value: String) {
        tempUser.value?.copy(imageUrl = value)?.let {
            saveAccount(it)
        }

    }

    fun setLastName(value: String) {
        tempUser.value?.copy(lastName = value)?.let {
            saveAccount(it)
        }
    }

    fun validateAccount(emailAddress: String, password: String) {
        val invitationCode = tempUser.value?.invitationCode ?: return

        // The entered email and password are saved to the draft whether or not an error came back.
        accountService.validateAccount(invitationCode, emailAddress, password) {
            accountValidationCheck.value = it.error
            tempUser.value?.copy(email = emailAddress, password = password)?.let { saveAccount(it) }
        }
    }

    fun validateInvitationCode(
        invitationCode: String
    ) {
        // The draft changes only when data is present; on an error, only invitationCodeCheck is
        // updated.
        accountService.checkInvationCode(invitationCode) {
            invitationCodeCheck.value = Pair(it.data, it.error)

            it.data?.let { v ->
                policyLink.value = v.policyLink

                // When the invitation already carries an email, its profile data replaces the locally entered one
                val hasEmail = v.email.isNullOrBlank().not()

                // With an invitation email, the email, names and image come from the invitation,
                // and missing values become "". Without one, the locally entered values stay. In
                // both cases the groups and both flags come from the response.
                tempUser.value?.copy(
                    invitationCode = invitationCode,
                    email = (if (hasEmail) v.email else tempUser.value?.email) ?: "",
                    firstName = (if (hasEmail) v.firstName else tempUser.value?.firstName) ?: "",
                    lastName = (if (hasEmail) v.lastName else tempUser.value?.lastName) ?: "",
                    imageUrl = (if (hasEmail) v.imageUrl else tempUser.value?.imageUrl) ?: "",
                    firstDay = if (hasEmail) {
                        // When the invitation's firstDay is null, Joda's DateTime receives null
                        // and uses the current time.
                        DateTime(v.firstDay?.parseUSDate()?.time).toDate()
                    } else tempUser.value?.firstDay ?: Date(),
                    selectedGroupIds = v.groups,
                    strongPassword = v.strongPassword ?: false,
                    shouldAskFirstDay = v.shouldAskFirstDay ?: false,
                    isSingleInvite = hasEmail
                )?.let {
                    saveAccount(it)
                }
            }
        }
    }
}
