// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not
// served here): keeps the user id and custom keys it is given, so a run or a test can read them.
package com.google.firebase.crashlytics

import java.util.Collections

class FirebaseCrashlytics private constructor() {

    @Volatile
    var userId: String? = null
        private set

    /** Custom keys with their latest values. */
    val customKeys: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
