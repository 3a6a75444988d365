/*
 * Models an organization the user belongs to, with the user's role in it and a set of optional
 * feature flags, decoded from JSON by Moshi and passed between Android components as a Parcelable.
 * The Json annotations map JSON keys to properties, and the hidden toolkit options arrive as
 * integer codes that ManagerToolkitOptionsAdapter turns into enum constants. writeToParcel and
 * CREATOR.createFromParcel are a pair that must write and read the same fields in the same order,
 * because a parcel carries no field names. Two helper methods derive permission checks from the
 * role and flags.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.ToJson

@SuppressLint("ParcelCreator")
data class Organization(
    override val id: Long,
    @Json(name = "name")
    override val title: String,
    val selected: Boolean,
    val role: Authentication.Role,
    @Json(name = "show_next_chapter_link")
    val showNextChapterLink: Boolean?,
    @Json(name = "show_introduction_tutorial")
    val showIntroductionTutorial: Boolean?,
    @Json(name = "show_manager_tutorial")
    val showManagerTutorial: Boolean?,
    @Json(name = "show_message_tutorial")
    val showMessageTutorial: Boolean?,
    @Json(name = "manager_toolkit_version")
    val managerToolkitVersion: Int?,
    @Json(name = "show_course_rating")
    val showCourseRating: Boolean?,
    @Json(name = "show_next_story_link")
    val showNextStoryLink: Boolean?,
    @Json(name = "show_hr_forms")
    val showHrForms: Boolean?,
    @Json(name = "hide_manager_toolkit_options")
    val hideManagerToolkitOptions: List<ManagerToolkitOptionsEnum>?,
    @Json(name = "manager_forwarding")
    val isManagerForwardingAllowed: Boolean?,
    @Json(name = "manager_add_new_hires")
    val isManagerAddNewHiresAllowed: Boolean?
) : Parcelable, OrganizationCourseItem {
    /**
     * True only when the toolkit version is exactly 1 and forwarding is explicitly true; a null in
     * either field gives false.
     */
    fun isAdvancedToolkitAndForwardingEnable(): Boolean = managerToolkitVersion == 1 && isManagerForwardingAllowed == true
    /**
     * Only the Manager role counts; any other role returns false.
     */
    fun userIsAdmin(): Boolean = role == Authentication.Role.Manager
    override fun describeContents() = 0

    // Nullable values are written as a presence flag (0/1) followed by the value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeInt(if (selected) 1 else 0)
        // The role is written as its constant name and read back with valueOf, which throws if the
        // name matches no constant.
        parcel.writeString(role.name)
        // Fields are written in the order of the constructor parameters because createFromParcel
        // reads them by position; adding a write here without the matching read shifts every later
        // value.
        showNextChapterLink.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        showIntroductionTutorial.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        showManagerTutorial.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        showMessageTutorial.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        // Unlike the flags, the version is written as its raw integer after the presence marker,
        // not as 0 or 1.
        managerToolkitVersion.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it)
            }
        }
        showCourseRating.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        showNextStoryLink.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        showHrForms.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        hideManagerToolkitOptions.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                // Null entries are dropped before counting, so the size written always equals the
                // number of names that follow; each option is stored by name, not by its integer
                // code.
                val known = it.filterNotNull()
                parcel.writeInt(known.size)
                known.forEach { mtoe ->
                    parcel.writeString(mtoe.name)
                }
            }
        }
        isManagerForwardingAllowed.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
        isManagerAddNewHiresAllowed.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Organization> {
        /**
         * Each conditional reads the presence marker first and reads the value only when the
         * marker is nonzero, matching the writer: false is written as 1, 0 and read back as false,
         * while null is written as a single 0 and no value is read.
         */
        override fun createFromParcel(parcel: Parcel): Organization = Organization(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readInt() != 0,
            Authentication.Role.valueOf(parcel.readString()!!),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            parcel.readIntList(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<Organization?> = arrayOfNulls(size)

        /**
         * Reads the options block written by writeToParcel (a presence marker, a count, then that
         * many enum names), returning null when the marker is 0 and an empty list when the count
         * is 0.
         */
        private fun Parcel.readIntList(): List<ManagerToolkitOptionsEnum>? {
            if (this.readInt() == 0) {
                return null
            }

            val size = this.readInt()
            val list = ArrayList<ManagerToolkitOptionsEnum>(size)
            for (i in 0 until size) {
                list += ManagerToolkitOptionsEnum.valueOf(this.readString()!!)
            }
            return list
        }
    }

    /**
     * Each constant's value is its integer code in JSON; parcels use the constant name instead.
     */
    enum class ManagerToolkitOptionsEnum(val value: Int) {
        ManagerToolkitOptionProgress(0 ),
        ManagerToolkitOptionChecklist(1),
        ManagerToolkitOptionLastAction(2),
        ManagerToolkitOptionDaysSinceLastAction(3),
        ManagerToolkitOptionEssayQuestions(4),
        ManagerToolkitOptionPerformanceFilter(5),
        ManagerToolkitOptionCourseFilter(6),
        ManagerToolkitOptionLastVisit(7),
        ManagerToolkitOptionLikertScale(8);
        companion object {
            private val map = values().associateBy(ManagerToolkitOptionsEnum::value)
            /**
             * Looks the code up in a map built once from all constants and returns null for a code
             * with no constant, such as 9.
             */
            fun fromInt(value: Int) = map[value]
        }
    }

    /**
     * Converts the options' JSON integer codes to and from the enum, so an unknown code decodes to
     * null.
     */
    class ManagerToolkitOptionsAdapter {
        @FromJson fun fromJson(value: Int): ManagerToolkitOptionsEnum? {
            return ManagerToolkitOptionsEnum.fromInt(value)
        }

        @ToJson fun toJson(managerToolkitOption: ManagerToolkitOptionsEnum): Int {
            return managerToolkitOption.value
        }
    }
}
