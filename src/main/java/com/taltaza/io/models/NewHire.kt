/*
 * Holds one new hire's profile, course progress and activity status, filled from REST JSON through
 * Moshi using the @Json names, and passed between Android components as a Parcelable. The nested
 * adapter classes let Moshi turn integer codes into enum values and back. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order and with the same
 * encoding, so any added or reordered property has to change both together. getSearchCriteria
 * supplies the text that GenericAdapterSearchable matches against.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.ToJson
import com.taltaza.io.adapter.GenericAdapterSearchable
import java.util.Date

/**
 * The Parcelable creator is supplied by hand through the companion object named CREATOR below.
 */
@SuppressLint("ParcelCreator")
data class NewHire(
    // Properties to use in REST API
    val id: Long,
    val description: String?,
    @Json(name="phone_number") var phoneNumber : String?,
    @Json(name="linkedin_username") val linkedinUsername: String?,
    @Json(name="linkedin_url") var linkedinUrl: String?,
    @Json(name="twitter_username") val twitterUsername: String?,
    @Json(name="twitter_url") var twitterUrl: String?,
    @Json(name="facebook_username") val facebookUsername: String?,
    @Json(name="facebook_url") val facebookUrl: String?,
    @Json(name="instagram_username") val instagramUsername: String?,
    @Json(name="skype") val skype: String?,
    @Json(name="image_url") var imageUrl: String?,
    @Json(name="job_title") var jobTitle: String?,
    @Json(name="first_name") var firstName: String?,
    @Json(name="last_name") var lastName: String?,
    @Json(name="show_send_intro") var showSendIntro: Boolean?,
    var email: String?,
    var department: String?,
    @Json(name="last_action") val lastAction: LastActionEnum?,
    @Json(name="last_action_course_id") val lastActionCourseId: Long?,
    @Json(name="days_since_last_action") var daysSinceLastAction: Int?,
    @Json(name="user_first_day") var userFirstDay : Date?,
    @Json(name="management_approved") var managementApproved: Boolean?,
    @Json(name="courses_status") var coursesStatus: List<NewHireCourseStatus>?,
    @Json(name="user_chat_id") val messagesUserId: Long?,
    @Json(name="assigned_at") var assignedWhen : Date?,

    // Additional properties
    var selected: Boolean? = true,
    var requested: Boolean = false,
    @Json(name="user_first_day_status") val userFirstDayStatus: StartDate?,
    @Json(name="performance_status") val performanceStatus: Performance?,
    @Json(name="performance_value") val performanceValue: Double?,
    @Json(name="last_visit") var lastVisit : Date?
) : Parcelable, GenericAdapterSearchable.Searchable {

    // Null names appear as the text "null" through the string template; for example, firstName
    // "Ana" with a null lastName gives "Ana null".
    fun fullName(): String {
        return "$firstName $lastName"
    }

    // Custom methods
    override fun getSearchCriteria(): String {
        // Starts from the full name, so a search can match either first or last name.
        var searchCriteria = fullName()
        // A null or empty title adds nothing, leaving only the name.
        if (!jobTitle.isNullOrEmpty()) {
            // The title is appended with no separator; for example, "Ana Lee" with "Engineer"
            // gives "Ana LeeEngineer".
            searchCriteria += jobTitle
        }
        return searchCriteria
    }
    // Zero means the parcel holds no file descriptors.
    override fun describeContents() = 0

    // Writes this object's data into the Parcel; nullable values are preceded by a presence flag
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeLong(id)
            writeString(description)
            writeString(phoneNumber)
            writeString(linkedinUsername)
            writeString(linkedinUrl)
            writeString(twitterUsername)
            writeString(twitterUrl)
            writeString(facebookUsername)
            writeString(facebookUrl)
            writeString(instagramUsername)
            writeString(skype)
            writeString(imageUrl)
            writeString(jobTitle)
            writeString(firstName)
            writeString(lastName)
            // Nullable booleans take two ints: a presence flag, then 1 or 0 for the value. A null
            // value writes only the flag.
            showSendIntro.let { if (it == null) writeInt(0) else { writeInt(1); writeInt(if (it) 1 else 0) } }
            writeString(email)
            writeString(department)
            // Enums are written by constant name and read back with valueOf, so renaming a
            // constant breaks reading of parcels written before the rename.
            lastAction.let { if (it == null) writeInt(0) else { writeInt(1); writeString(it.name) } }
            lastActionCourseId.let { if (it == null) writeInt(0) else { writeInt(1); writeLong(it) } }
            daysSinceLastAction.let { if (it == null) writeInt(0) else { writeInt(1); writeInt(it) } }
            // Dates go through writeSerializable, which records null itself, so they need no
            // separate presence flag.
            writeSerializable(userFirstDay)
            managementApproved.let { if (it == null) writeInt(0) else { writeInt(1); writeInt(if (it) 1 else 0) } }
            // The list is written as a presence flag, then its size, then each item. The reader
            // depends on that size to know how many items to read.
            coursesStatus.let { if (it == null) writeInt(0) else {
                writeInt(1)
                writeInt(it.size)
                for (item in it) { writeParcelable(item, flags) }
            }  }
            messagesUserId.let { if (it == null) writeInt(0) else { writeInt(1); writeLong(it) } }
            writeSerializable(assignedWhen)
            selected.let { if (it == null) writeInt(0) else { writeInt(1); writeInt(if (it) 1 else 0) } }
            // requested is non-nullable, so it is written as a bare 1 or 0 with no presence flag.
            writeInt(if (requested) 1 else 0)
            userFirstDayStatus.let { if (it == null) writeInt(0) else { writeInt(1); writeString(it.name) } }
            performanceStatus.let { if (it == null) writeInt(0) else { writeInt(1); writeString(it.name) } }
            performanceValue.let { if (it == null) writeInt(0) else { writeInt(1); writeDouble(it) } }
            // This is the last value written and must stay the last value read in
            // createFromParcel.
            writeSerializable(lastVisit)
        }
    }
    // Each constant carries the integer code used for it in JSON.
    enum class LastActionEnum (val type: Int) {
        NewUser(0),
        LoggedIn(1),
        StartedCourse(2),
        FinishedCourse(3);
        companion object {
            /**
             * Builds a lookup from code to constant. If two constants shared a code, the one later
             * in the list would win.
             */
            private val map = values().associateBy(LastActionEnum::type)
            /**
             * Returns null for an unknown code; for example, fromInt(4) gives null.
             */
            fun fromInt(type: Int) = map[type]
        }
    }
    // The @FromJson/@ToJson pairs convert these enums to and from their int type for JSON.
    class LastActionTypeAdapter {
        /**
         * Moshi calls this when the JSON holds an int where a LastActionEnum is expected. An
         * unmatched code becomes a null property.
         */
        @FromJson
        fun fromJson(value: Int): LastActionEnum? {
            return LastActionEnum.fromInt(value)
        }
        /**
         * Writes the constant's code rather than its name.
         */
        @ToJson
        fun toJson(type: LastActionEnum): Int {
            return type.type
        }
    }
    // Does the same conversion for StartDate, delegating to its fromInt and type.
    class StartDateAdapter {
        @FromJson
        fun fromJson(value: Int): StartDate? {
            return StartDate.fromInt(value)
        }
        @ToJson
        fun toJson(startDate: StartDate): Int {
            return startDate.type
        }
    }
    // Does the same conversion for Performance.
    class PerformanceAdapter {
        @FromJson
        fun fromJson(value: Int): Performance? {
            return Performance.fromInt(value)
        }
        @ToJson
        fun toJson(performance: Performance): Int {
            return performance.type
        }
    }
    // Does the same conversion for CourseStatus. NewHire has no CourseStatus field, so this
    // adapter serves other models.
    class CourseStatusAdapter {
        @FromJson
        fun fromJson(value: Int): CourseStatus? {
            return CourseStatus.fromInt(value)
        }
        @ToJson
        fun toJson(courseStatus: CourseStatus): Int {
            return courseStatus.type
        }
    }

    companion object CREATOR : Parcelable.Creator<NewHire> {
        // Function to read a Parcel into the data, in the order written by writeToParcel
        override fun createFromParcel(parcel: Parcel): NewHire {
            // The arguments follow the constructor order, which matches the write order. Each
            // "readInt() == 0" check consumes the presence flag before the value is read.
            return NewHire(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else LastActionEnum.valueOf(parcel.readString()!!),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readSerializable() as Date?,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.run {
                    // The size read here is the count written before the items. Each item is read
                    // with readParcelable, matching the writeParcelable that wrote it.
                    val size = readInt()
                    // Creates the list with its final capacity, using the count read just above.
                    val coursesStatus = ArrayList<NewHireCourseStatus>(size)
                    // The !! throws if readParcelable returns null for an item, so a parcel with a
                    // null entry fails to read.
                    for (i in 0 until size) { coursesStatus.add(parcel.readParcelable(NewHireCourseStatus::class.java.classLoader)!!)
                    }
                    // The block's last expression becomes the coursesStatus argument.
                    coursesStatus
                },
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readSerializable() as Date?,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else StartDate.valueOf(parcel.readString()!!),
                if (parcel.readInt() == 0) null else Performance.valueOf(parcel.readString()!!),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readSerializable() as Date?,
            )
        }

        // Function to create a array of NewHire
        override fun newArray(size: Int) = arrayOfNulls<NewHire?>(size)
    }
}
