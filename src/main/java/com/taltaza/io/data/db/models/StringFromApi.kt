package com.taltaza.io.data.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A text sent by the backend and kept locally, stored under its key.
 */
@Entity(tableName = "string_from_api_table")
data class StringFromApi(
    @PrimaryKey
    @ColumnInfo(name = "string_key")
    val key: String,
    @ColumnInfo(name = "string_value")
    val value: String
)
