/*
 * Holds two observable UI values, a details-visible flag and an orientation constant, starting
 * hidden and in Configuration portrait.
 */
package com.taltaza.io.viewmodel

import android.content.res.Configuration
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

class EmbedViewModel : ViewModel() {
    var detailsVisible = MutableLiveData<Boolean>()

    var orientation = MutableLiveData<Int>()

    init {
        detailsVisible.value = false
        orientation.value = Configuration.ORIENTATION_PORTRAIT
    }

}
