/*
 * Fetches the current Firebase Cloud Messaging token and passes it to the caller's callback.
 */
package com.taltaza.io.services.google

import com.google.firebase.messaging.FirebaseMessaging

class FCMConnectionService : FCMConnectionInterface {
    override fun getFCMToken(completion: (String) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // If the task fails or yields a null token, the callback is never called.
                return@addOnCompleteListener
            }
            task.result?.let { completion(it) }
        }
    }
}
