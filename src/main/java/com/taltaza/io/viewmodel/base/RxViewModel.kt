/*
 * Keeps Rx subscriptions in one CompositeDisposable and disposes all of them when the ViewModel is
 * cleared, or earlier when cancel or onDestroy is called; clear() leaves the container usable for
 * later adds.
 */
package com.taltaza.io.viewmodel.base

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class RxViewModel : ViewModel() {

    protected val disposables = CompositeDisposable()

    private fun clearSubscriptions() {
        disposables.clear()
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun cancel() {
        clearSubscriptions()
    }

    override fun onCleared() {
        super.onCleared()
        clearSubscriptions()
    }

    fun onDestroy() {
        clearSubscriptions()
    }
}
