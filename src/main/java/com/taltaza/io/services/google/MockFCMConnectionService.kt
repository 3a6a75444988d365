/*
 * Hands back an empty token immediately, without contacting Firebase.
 */
package com.taltaza.io.services.google

class MockFCMConnectionService : FCMConnectionInterface {
    override fun getFCMToken(completion: (String) -> Unit) {
        completion("")
    }
}
