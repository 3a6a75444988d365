// Stand-in for Google Play services' com.google.android.gms.tasks.Task and OnCompleteListener
// (play-services-tasks, not served here): a task that is already complete when it is handed out,
// so a listener added to it runs at once with the result or the failure.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(val result: T?, val exception: Exception?) {

    val isComplete: Boolean get() = true

    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null)

        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
