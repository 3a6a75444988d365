/*
 * Room data access for the create_users table: list every stored row, insert one, delete one by
 * its primary key, or clear the table.
 */
package com.taltaza.io.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.taltaza.io.data.db.models.create_account.CreateUser
import io.reactivex.Single

@Dao
interface CreateUserDao {

    @Query("SELECT * FROM create_users")
    fun getAllCreateUser(): Single<List<CreateUser>>

    @Insert
    fun insert(createUser: CreateUser): Long

    @Delete
    fun deleteCreateUser(createUser: CreateUser): Int

    @Query("DELETE from create_users")
    fun deleteAll(): Int

}
