package com.taltaza.io.data.repository

import android.content.Context

import com.taltaza.io.data.db.AppDatabase
import com.taltaza.io.data.db.dao.CreateUserDao
import com.taltaza.io.data.db.models.create_account.CreateUser

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

class CreateUserRepositoryImpl(val context : Context)
    : CreateUserRepository{
    /**
     * Set once in init; every method below relies on it being assigned there.
     */
    private val createUserDao : CreateUserDao

    /**
     * Saving CreateUser class to local database
     * return Completable to execute it in background thread
     */
    override fun saveCreateUser(user: CreateUser): Completable
            = Completable.fromAction { createUserDao.insert(user) }
    /**
     * Get CreateUsers list from local database.
     * return Single to execute it in background thread
     */
    override fun getCreateUsers(): Single<List<CreateUser>>
            = createUserDao.getAllCreateUser()

    /**
     * deleteAll and deleteCreateUser wrap their DAO calls in a lambda, while getCreateUsers
     * returns the DAO result directly.
     */
    override fun deleteAll(): Observable<Int> = Observable.fromCallable { createUserDao.deleteAll() }

    override fun deleteCreateUser(user: CreateUser): Observable<Int> = Observable.fromCallable { createUserDao.deleteCreateUser(user) }

    init {
        val appDatabase = AppDatabase.getInstance(context)
        createUserDao = appDatabase.createUserRoomDao()
    }
}
