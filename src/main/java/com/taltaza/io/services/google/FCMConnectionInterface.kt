/*
 * Contract for delivering a push-messaging token asynchronously through a callback.
 */
package com.taltaza.io.services.google

interface FCMConnectionInterface {
    fun getFCMToken(completion: (String) -> Unit)
}
