/*
 * Holds one notification that Moshi decodes from JSON. A nested enum names the kinds of
 * notification, and a type adapter maps each kind to and from its integer code in JSON. Parcelable
 * support is written by hand: writeToParcel and createFromParcel must match field by field.
 * Nullable Longs and Booleans carry a 0/1 presence flag, the enum travels by its constant name,
 * and the date is written as a Serializable. Any field that is added or moved needs the same
 * change on both sides.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import java.util.Date
import java.util.Locale

@SuppressLint("ParcelCreator")
data class CourseNotification(
    val id: Long,
    @Json(name = "type") val notificationType: NotificationTypeEnum?,
    @Json(name = "message") val message: String,
    val read: Boolean,
    @Json(name = "created_at") val createdAt: Date,
    @Json(name = "image") val imageUrl: String?,
    val title: String?,
    val confirmed: Boolean?,
    val organizationId: Long? = null,
    val organizationName: String? = null,
    @Json(name = "course_id") val courseId: Long? = null,
    val conversationId: Long? = null,
    @Json(name = "story_id") val storyId: Long? = null,
    @Json(name = "chapter_id") val chapterId: Long? = null
) : Parcelable {
    /**
     * Each constant carries the integer code used in JSON. The codes must stay distinct, because
     * map is keyed by code.
     */
    enum class NotificationTypeEnum(val type: Int) {
        Inform(1),
        StoryUnlocked(2),
        WelcomeMessage(3),
        NewHire(4),
        NewMessage(5);

        companion object {
            /**
             * Lookup table from code to constant, for example 4 to NewHire.
             */
            private val map = NotificationTypeEnum.values().associateBy(NotificationTypeEnum::type)
            /**
             * Returns null for a code with no constant, such as 0 or 6.
             */
            fun fromInt(type: Int) = map[type]
            /**
             * Input is lowercased before matching, so "Story Unlocked" gives StoryUnlocked. The
             * accepted phrases are not the constant names: "welcome" gives WelcomeMessage. Any
             * other text gives null.
             */
            fun fromString(string: String): NotificationTypeEnum? = when (string.lowercase(Locale.getDefault())) {
                "inform" -> Inform
                "story unlocked" -> StoryUnlocked
                "welcome" -> WelcomeMessage
                "new hire" -> NewHire
                "new message" -> NewMessage
                else -> null
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)

        // Course notification type nullable enum
        if (notificationType == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The constant's name is written instead of its code, and createFromParcel restores it
            // with valueOf.
            parcel.writeString(notificationType.name)
        }

        parcel.writeString(message)
        // read is not nullable, so it is written as a plain 1 or 0 with no presence flag.
        parcel.writeInt(if (read) 1 else 0)

        // Serializable date
        parcel.writeSerializable(createdAt)
        // writeString accepts null, so imageUrl and title need no presence flag.
        parcel.writeString(imageUrl)
        parcel.writeString(title)

        // Confirmed nullable boolean
        if (confirmed == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (confirmed) 1 else 0)
        }

        if (organizationId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(organizationId)
        }

        // Nullable string, written directly with no flag, like imageUrl.
        parcel.writeString(organizationName)

        if (courseId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(courseId)
        }

        if (conversationId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(conversationId)
        }

        if (storyId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(storyId)
        }

        if (chapterId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(chapterId)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CourseNotification> {
        /**
         * Arguments are read in the order writeToParcel wrote them. The !! on message matches its
         * non-null type, and createdAt is cast back to Date.
         */
        override fun createFromParcel(parcel: Parcel): CourseNotification = CourseNotification(
            parcel.readLong(),  // id
            if (parcel.readInt() == 0) null
            else NotificationTypeEnum.valueOf(parcel.readString()!!),   // Course notification type nullable enum
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readSerializable() as Date,  // Course notification created at serializable date
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,     // Confirmed nullable boolean
            if (parcel.readInt() == 0) null else parcel.readLong(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            if (parcel.readInt() == 0) null else parcel.readLong()
        )

        override fun newArray(size: Int) = arrayOfNulls<CourseNotification>(size)
    }

    class CourseNotificationTypeAdapter {
        /**
         * Moshi uses these only if the adapter is registered. The enum is written as its integer
         * code, so NewMessage becomes 5.
         */
        @ToJson
        fun toJson(value: NotificationTypeEnum) = value.type

        /**
         * An unknown code such as 9 throws JsonDataException, so an unmapped type makes decoding
         * fail rather than produce a null notificationType.
         */
        @FromJson
        fun fromJson(value: Int) = NotificationTypeEnum.fromInt(value) ?: throw JsonDataException("Course notification type $value is invalid")
    }
}
