package com.taltaza.io.data.repository

import com.taltaza.io.data.db.models.create_account.CreateUser

import s4.b_2
import s4.o_2
import s4.s_2

/**
 * Interface for communication with local database
 */
interface CreateUserRepository {
    /**
     * Saving CreateUser class to local database
     * return b_2 to execute it in background thread
     */
    fun saveCreateUser(user : CreateUser): b_2
    /**
     * Get CreateUsers list from local database.
     * return s_2 to execute it in background thread
     */
    fun getCreateUsers() : s_2<List<CreateUser>>
    /**
     * Delete all CreateUsers from local database.
     * return o_2 to execute it in background thread
     */
    fun deleteAll() : o_2<Int>
    /**
     * Deletes a single stored CreateUser. Like deleteAll, it wraps the result as o_2<Int>.
     */
    fun deleteCreateUser(user : CreateUser) : o_2<Int>
}
