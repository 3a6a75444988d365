/*
 * Shows a loading flag while a manage-preferences toggle is sent through UserService, then stores
 * the returned preferences.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.taltaza.io.models.ManagePreferences
import com.taltaza.io.services.UserService

class ManagerPreferencesViewModel(private val userService: UserService): ViewModel() {

    val loading = MutableLiveData<Boolean>()

    fun postManagePreferences(isChecked: Boolean) {
        loading.value = true
        // The callback assigns LiveData.value, so it must run on the main thread.
        userService.postManagePreferences(isChecked){
            loading.value = false
            // Loading is cleared first. Preferences are saved only when data is present.
            if(it.data != null){
                userService.SaveManagePreferences(it.data)
            }
        }
    }
}
