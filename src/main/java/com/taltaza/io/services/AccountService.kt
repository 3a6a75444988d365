/*
 * Forwards account requests to ApiInterface: checking an invitation code, creating a profile and
 * validating an account. Each method passes its arguments straight through and hands the API's
 * Response<AccountResponse> to the caller's completion, so threading and errors are whatever
 * ApiInterface gives.
 */
package com.taltaza.io.services

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.models.AccountResponse
import com.taltaza.io.models.Response

class AccountService
{

    // Set once in the constructor and never replaced afterwards.
    val api: ApiInterface

    constructor(api: ApiInterface){
        this.api = api
    }

    fun checkInvationCode(invitationCode: String, completion: (Response<AccountResponse>) -> Unit) {
        api.getCheckInvitationCode(invitationCode) { completion(it) }
    }

    fun createAccountProfile(invitationCode: String, email: String, password: String, uri: String, contentType: String, firstName: String, lastName: String, firstDay: String, groups: ArrayList<Long>, completion: (Response<AccountResponse>) -> Unit) {
        api.postAccountProfile(invitationCode, email, password, uri, contentType, firstName, lastName, firstDay, groups){ completion(it) }
    }

    fun validateAccount(invitationCode: String, email: String, password: String, completion: (Response<AccountResponse>) -> Unit) {
        api.putValidateAccount(invitationCode, email, password){ completion(it) }
    }
}
