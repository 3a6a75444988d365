/*
 * Holds a leaderboard profile decoded from JSON by Moshi, where each @Json annotation maps a
 * snake_case key onto a property, and lets the profile and its nested records travel between
 * Android components as Parcelables. Every type here writes itself with the same layout: each
 * nullable value is preceded by an int flag (0 for null, 1 for present), and each list is written
 * as that flag, then its size, then each element's own writeToParcel output. Each CREATOR reads
 * fields back in exactly the order writeToParcel wrote them, so the two methods of a type must be
 * changed together. Booleans travel as ints through the private toInt extension.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/**
 * Each companion object named CREATOR serves as the Parcelable creator for its class.
 */
@SuppressLint("ParcelCreator")
data class LeaderboardProfile(
    val name: String?, val team: String?,
    @Json(name = "score") val points: Int?,
    @Json(name = "points_history") val pointsHistory: List<PointsHistory>?,
    @Json(name = "how_to_earn") val howToEarn: List<HowToEarn>?,
    @Json(name = "group_anonymity") val anonymity: Boolean?,
    @Json(name = "recent_activities") val recentActivity: List<RecentActivity>?
): Parcelable {
    /**
     * Zero, because no flattened value contains file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes name and team directly, because writeString accepts null, then the other five fields
     * in constructor order, each behind a presence flag. For example, points = 42 followed by an
     * empty pointsHistory writes 1, 42, then 1, 0, with no element records.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(team)
        if (points == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(points)
        }
        if (pointsHistory == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size lets createFromParcel know how many element records to read back, since
            // elements carry no separators between them.
            parcel.writeInt(pointsHistory!!.size)
            pointsHistory!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (howToEarn == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(howToEarn!!.size)
            howToEarn!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }

        // True is written as 1 then 1, false as 1 then 0, and null as a single 0.
        if (anonymity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(anonymity.toInt())
        }

        if (recentActivity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(recentActivity!!.size)
            recentActivity!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }

    }

    companion object CREATOR : Parcelable.Creator<LeaderboardProfile> {
        override fun createFromParcel(parcel: Parcel): LeaderboardProfile {
            // Arguments are evaluated left to right, so each read consumes the next value in the
            // sequence writeToParcel produced. For a nullable value the first readInt is the flag,
            // and the value is read only when the flag is nonzero. A null therefore consumes one
            // int and a present value two.
            return LeaderboardProfile(
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let {
                        // Reads exactly the number of elements given by the size read just before.
                        // Each nested createFromParcel call advances the parcel past its element.
                        mutableListOf<LeaderboardProfile.PointsHistory>().apply {
                            repeat(it) {
                                add(PointsHistory.createFromParcel(parcel))
                            }
                        }
                    },
                    if(parcel.readInt() == 0) null else parcel.readInt().let {
                        mutableListOf<HowToEarn>().apply {
                            repeat(it) {
                                add(HowToEarn.createFromParcel(parcel))
                            }
                        }
                    },
                    if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                    if(parcel.readInt() == 0) null else parcel.readInt().let {
                        mutableListOf<RecentActivity>().apply {
                            repeat(it) { add(RecentActivity.createFromParcel(parcel))
                            }
                        }
                    },
            )
        }

        /**
         * Returns an array of nulls for the caller to fill.
         */
        override fun newArray(size: Int): Array<LeaderboardProfile?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * A history entry with an optional score and position, and an active flag that defaults to
     * false when the constructor is not given one. In a parcel it takes one or two ints for each
     * of points and position, then one int for active.
     */
    data class PointsHistory(@Json(name = "score") val points: Int?, @Json(name = "position") val position: Int?, @Json(name = "active") val active: Boolean = false): Parcelable {
        override fun describeContents(): kotlin.Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: kotlin.Int) {
            if (points == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(points)
            }
            if (position == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(position)
            }
            // Active is non-nullable, so no presence flag precedes it, and 1 means true.
            parcel.writeInt(active.toInt())
        }

        companion object CREATOR : Parcelable.Creator<PointsHistory> {
            /**
             * Mirrors writeToParcel. Any nonzero int in the last slot decodes as true.
             */
            override fun createFromParcel(parcel: Parcel): PointsHistory {
                return PointsHistory(
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        parcel.readInt() != 0)
            }

            override fun newArray(size: kotlin.Int): Array<PointsHistory?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * An action label with its optional score, parcelled as the string followed by the
     * flag-guarded int.
     */
    data class HowToEarn(val action: String?, @Json(name = "score") val points: Int?): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: kotlin.Int) {
            parcel.writeString(action)
            when {
                points == null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(points)
                }
            }
        }

        companion object CREATOR : Parcelable.Creator<HowToEarn> {
            override fun createFromParcel(parcel: Parcel): HowToEarn {
                return HowToEarn(parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt())
            }

            override fun newArray(size: kotlin.Int): Array<HowToEarn?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * One activity entry with a fractional score, a date kept as a plain string, and an optional
     * breakdown list of PointsDetails.
     */
    data class RecentActivity(val action: String?, @Json(name = "score") val points: Float?, val date: String?, @Json(name = "details") val pointsDetails: List<PointsDetails>?) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The score uses writeFloat after its flag. The breakdown list follows the date and uses
         * the same flag, size and elements layout as the outer lists.
         */
        override fun writeToParcel(parcel: Parcel, flags: kotlin.Int) {
            parcel.writeString(action)
            if (points == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeFloat(points)
            }
            parcel.writeString(date)

            if (pointsDetails == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(pointsDetails!!.size)
                pointsDetails!!.forEach {
                    it.writeToParcel(parcel, flags)
                }
            }
        }

        /**
         * One line of an activity breakdown, parcelled as the action followed by the flag-guarded
         * float.
         */
        data class PointsDetails(@Json(name = "action") val action: String?, @Json(name = "score") val points: Float?): Parcelable {
            override fun describeContents(): kotlin.Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: kotlin.Int) {
                parcel.writeString(action)
                if (points == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    parcel.writeFloat(points)
                }
            }

            companion object CREATOR : Parcelable.Creator<PointsDetails> {
                override fun createFromParcel(parcel: Parcel): PointsDetails {
                    return PointsDetails(parcel.readString(), if (parcel.readInt() == 0) null else parcel.readFloat())
                }

                override fun newArray(size: kotlin.Int): Array<PointsDetails?> {
                    return arrayOfNulls(size)
                }
            }
        }


        companion object CREATOR : Parcelable.Creator<RecentActivity> {
            override fun createFromParcel(parcel: Parcel): RecentActivity {
                // Reads the action, the flagged float, the date and the flagged list, in that
                // order. For example, a list of 3 details consumes 1, 3, then three PointsDetails
                // records.
                return RecentActivity(parcel.readString(), if (parcel.readInt() == 0) null else parcel.readFloat(), parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt().let {
                            mutableListOf<PointsDetails>().apply {
                                repeat(it) {
                                    add(PointsDetails.createFromParcel(parcel))
                                }
                            }
                        })
            }

            override fun newArray(size: kotlin.Int): Array<RecentActivity?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/**
 * Maps true to 1 and false to 0. The readers decode with != 0, so the value round-trips.
 */
private fun Boolean.toInt() = if (this) 1 else 0
