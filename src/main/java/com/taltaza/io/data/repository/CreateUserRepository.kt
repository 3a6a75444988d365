package com.taltaza.io.data.repository

import com.taltaza.io.data.db.models.create_account.CreateUser

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Interface for communication with local database
 */
interface CreateUserRepository {
    /**
     * Saving CreateUser class to local database
     * return Completable to execute it in background thread
     */
    fun saveCreateUser(user : CreateUser): Completable
    /**
     * Get CreateUsers list from local database.
     * return Single to execute it in background thread
     */
    fun getCreateUsers() : Single<List<CreateUser>>
    /**
     * Delete all CreateUsers from local database.
     * return Observable to execute it in background thread
     */
    fun deleteAll() : Observable<Int>
    /**
     * Deletes a single stored CreateUser. Like deleteAll, it wraps the result as Observable<Int>.
     */
    fun deleteCreateUser(user : CreateUser) : Observable<Int>
}
