/*
 * Wraps an optional list of filter users. It writes the list into a Parcel by handing each element
 * to FilterUser's own writeToParcel, and reads it back with FilterUser.CREATOR.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class Filters(@Json(name = "users") val users: List<FilterUser>?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (users == null) {
            out.writeInt(0)
        } else {
            // The layout is presence flag, count, then each user's fields inline. Two users give
            // 1, 2, then both users' data. A null list writes only 0, and an empty list writes 1,
            // 0.
            out.writeInt(1)
            out.writeInt(users.size)
            users.forEach {
                it.writeToParcel(out, flags)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Filters> {
        override fun createFromParcel(parcel: Parcel): Filters {
            return Filters(
                users = if (parcel.readInt() == 0) null else {
                    val usersCount = parcel.readInt()
                    val userList = ArrayList<FilterUser>(usersCount)
                    for (i in 0 until usersCount) {
                        userList.add(FilterUser.CREATOR.createFromParcel(parcel))
                    }
                    userList
                }
            )
        }

        override fun newArray(size: Int): Array<Filters?> {
            return arrayOfNulls(size)
        }
    }
}
