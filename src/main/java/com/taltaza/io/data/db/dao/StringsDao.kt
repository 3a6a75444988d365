package com.taltaza.io.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltaza.io.data.db.models.StringFromApi
import io.reactivex.Single

@Dao
interface StringsDao {

    /**
     * A string with a key already stored replaces it, so every form refresh can store its texts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(stringFromApi: StringFromApi)

    @Query("DELETE from strings")
    fun deleteAll(): Int

    /**
     * With duplicate names, LIMIT 1 without ORDER BY returns any one of them.
     */
    @Query("SELECT * FROM strings WHERE name=:key LIMIT 1")
    fun getStringByKey(key: String): Single<StringFromApi>

}
