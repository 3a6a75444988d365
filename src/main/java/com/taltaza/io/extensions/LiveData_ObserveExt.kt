package com.taltaza.io.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Every value reaches the block, null included.
 */
fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, block: (T?) -> Unit) {
    liveData.observe(owner, Observer { block(it) })
}

/**
 * Null values are skipped, so the block only sees set values.
 */
fun <T : Any> observeNonNull(liveData: LiveData<out T?>, owner: LifecycleOwner, block: (T) -> Unit) {
    liveData.observe(owner, Observer<T?> { value -> value?.let { block(it) } })
}

@JvmName("observeNonNullOf")
fun <T : Any> LiveData<out T?>.observeNonNull(owner: LifecycleOwner, block: (T) -> Unit) {
    observeNonNull(this, owner, block)
}

/**
 * The observer removes itself after the first value it receives.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, block: (T?) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            block(value)
        }
    })
}
