/*
 * Models a token response parsed by Moshi, with token fields, an optional role and a two-factor
 * flag. Role arrives as an integer, and RoleTypeAdapter converts it to and from the enum once it
 * is added to the Moshi builder.
 */
package com.taltaza.io.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

data class Authentication(
    val resource: String,
    @Json(name = "token_type")
    val tokenType: String,
    @Json(name = "access_token")
    val accessToken: String,
    @Json(name = "expires_in")
    val expiresIn: Int,
    @Json(name = "refresh_token")
    val refreshToken: String,
    @Json(name = "role")
    val role: Role?,
    @Json(name = "two_fa_enabled")
    val twoFAEnabled: Boolean?
) {
    enum class Role(val type: Int) {
        Admin(1),
        Editor(2),
        Viewer(3),
        UserManager(4),
        Manager(5),
        ContentUsers(6),
        Api(7),
        Reporter(8);

        companion object {
            /**
             * Built once from values(); associateBy keeps the last entry for a repeated code, so
             * each type must stay unique.
             */
            private val map = Role.values().associateBy(Role::type)
            fun fromInt(type: Int) = map[type]
        }
    }

    class RoleTypeAdapter {
        @FromJson
        fun fromJson(value: Int): Role {
            // An unknown code such as 9 fails parsing with JsonDataException instead of giving
            // null.
            return Role.fromInt(value) ?: throw JsonDataException("Role type $value is invalid")
        }

        @ToJson
        fun toJson(type: Role): Int {
            // Writes the numeric code, so Admin is written as 1.
            return type.type
        }
    }
}
