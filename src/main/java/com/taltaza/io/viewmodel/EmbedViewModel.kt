package com.taltaza.io.viewmodel

import android.content.res.Configuration
import androidx.lifecycle.i0_2
import androidx.lifecycle.w_2

class EmbedViewModel : i0_2() {
    var detailsVisible = w_2<Boolean>()

    var orientation = w_2<Int>()

    /**
     * Starts hidden and in portrait, so observers get a value at once.
     */
    init {
        detailsVisible.value = false
        orientation.value = Configuration.ORIENTATION_PORTRAIT
    }

}
