/*
 * Creates a PdfViewModel with the given context whatever modelClass is requested, casting it
 * unchecked to T.
 */
package com.taltaza.io.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PdfViewModelFactory(private val appContext: Context) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PdfViewModel(appContext) as T
    }
}
