/*
 * Defines the app's Room database over the string and create-account entities, uses Converters for
 * non-primitive columns, and hands out one shared instance per process through getInstance.
 */
package com.taltaza.io.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.taltaza.io.data.db.dao.CreateUserDao
import com.taltaza.io.data.db.dao.HrFormDao
import com.taltaza.io.data.db.dao.StringsDao
import com.taltaza.io.data.db.models.StringFromApi
import com.taltaza.io.data.db.models.create_account.CreateUser

@Database(
    entities = [
        StringFromApi::class,
        CreateUser::class
    ],
    version = 2,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun stringsDao(): StringsDao
    abstract fun createUserRoomDao(): CreateUserDao
    abstract fun hrFormDao(): HrFormDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking: the @Volatile read skips the lock once built, and the second
            // null check inside synchronized stops two threads that both passed the first check
            // from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // Uses the application context so the singleton keeps no shorter-lived context;
            // fallbackToDestructiveMigration drops and recreates tables when the stored version
            // differs and no migration exists, losing stored rows.
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "taltaza_database"
            )
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
