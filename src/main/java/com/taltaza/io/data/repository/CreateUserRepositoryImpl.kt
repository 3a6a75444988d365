package com.taltaza.io.data.repository

import android.content.Context

import com.taltaza.io.data.db.AppDatabase
import com.taltaza.io.data.db.dao.CreateUserDao
import com.taltaza.io.data.db.models.create_account.CreateUser

import s4.b_2
import s4.o_2
import s4.s_2

class CreateUserRepositoryImpl(val context : Context)
    : CreateUserRepository{
    /**
     * Set once in init; every method below relies on it being assigned there.
     */
    private val createUserDao : CreateUserDao

    /**
     * Saving CreateUser class to local database
     * return b_2 to execute it in background thread
     */
    override fun saveCreateUser(user: CreateUser): b_2
            = b_2.f{ createUserDao.insert(user) }
    /**
     * Get CreateUsers list from local database.
     * return s_2 to execute it in background thread
     */
    override fun getCreateUsers(): s_2<List<CreateUser>>
            = createUserDao.getAllCreateUser()

    /**
     * deleteAll and deleteCreateUser wrap their DAO calls in a lambda, while getCreateUsers
     * returns the DAO result directly.
     */
    override fun deleteAll(): o_2<Int> = o_2.c { createUserDao.deleteAll() }

    override fun deleteCreateUser(user: CreateUser): o_2<Int> = o_2.c { createUserDao.deleteCreateUser(user) }

    init {
        val appDatabase = AppDatabase.getInstance(context)
        createUserDao = appDatabase.createUserRoomDao()
    }
}
