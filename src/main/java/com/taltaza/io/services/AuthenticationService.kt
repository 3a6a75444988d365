/*
 * Wraps the API for sign-in, SSO, two-factor, password reset and sign-out, and keeps the stored
 * user preferences in step with each result. A successful login stores the Authentication and
 * registers the device's FCM token through UserService. A login with 2FA enabled sets a pending
 * flag, which a later authenticated 2FA code clears. Logout runs the reverse chain: fetch the
 * token, unlink it, ask the server to end the session, then wipe the stored auth, course, visited
 * pages and widget checklist.
 */
package com.taltaza.io.services

import android.util.Log
import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.data.networking.getMoshi
import com.taltaza.io.models.AnyResponse
import com.taltaza.io.models.Authentication
import com.taltaza.io.models.Response
import com.taltaza.io.models.SsoInfo
import com.taltaza.io.models.TwoFactorAuthResponse
import com.taltaza.io.services.google.FCMConnectionInterface
import com.google.common.reflect.TypeToken

class AuthenticationService(
    val userprefs: UserPrefsInterface,
    val api: ApiInterface,
    val userService: UserService,
    val fcmService: FCMConnectionInterface
) {
    fun getSsoUrl(email: String, completion: (Response<SsoInfo>) -> Unit) {
        api.postSsoStart(email, completion)
    }

    fun login(userName: String, passWord: String, completion: (Response<Authentication>) -> Unit) {
        // Completion always gets the raw response, and it runs after any stored state has been
        // updated, so callers can read preferences inside it.
        api.postLogin(userName, passWord) {
            if (it.data != null) {
                userprefs.saveAuthentication(it.data)
                sendToken()
            }

            if (it.data?.twoFAEnabled == true) {
                userprefs.setPending2FA(true)
            }

            completion(it)
        }
    }

    /**
     * Parses an Authentication from the SSO token string as JSON; any exception is logged and
     * yields null before anything is saved.
     */
    fun loginWithSso(tokenString: String): Authentication? {
        return try {
            val typeAdapter = getMoshi.adapter<Authentication>(object :
                TypeToken<Authentication>() {}.type)
            val authentication = typeAdapter.fromJson(tokenString)
            userprefs.saveAuthentication(authentication)
            sendToken()
            authentication
        } catch (e: Exception) {
            Log.e("loginWithSso", e.toString())
            null
        }
    }

    fun logout(completion: () -> Unit) {
        fcmService.getFCMToken { token ->
            userService.unlinkPushId(token) {
                // Completion fires only when unlinking succeeded and an access token was stored,
                // and it does not wait for the server's logout reply.
                if (it.error == null) {
                    val accessToken = userprefs.authentication?.accessToken

                    if (accessToken != null) {
                        api.deleteLogout(accessToken) {
                            if (it.error != null) {
                                Log.e("Error logging out", it.error?.message.toString())
                            }
                        }

                        completion()
                    }
                }

                // Local state is cleared whatever the unlink result, but only after both the FCM
                // token callback and the unlink callback have run.
                userprefs.saveAuthentication(null)
                userprefs.saveSelectedCourse(null)
                userprefs.resetVisitedPages(null)
                userprefs.resetWidgetChecklist()
            }
        }
    }

    fun post2FactorAuthenticationCode(code: String, disable2Fa: Boolean, completion: (Response<TwoFactorAuthResponse>) -> Unit) {
        api.post2FactorAuthenticationCode(code, disable2Fa) {
            if (it.data?.authenticated == true) {
                userprefs.setPending2FA(false)
            }

            completion(it)
        }
    }

    fun postResetPassword(emailAddress: String, completion: (Response<AnyResponse>) -> Unit) {
        api.postResetPassword(emailAddress, completion)
    }

    fun sendToken() {
        fcmService.getFCMToken { token ->
            userService.updatePushId(token, "en")
        }
    }
}
