/*
 * Holds one conversation participant's profile, read from JSON through Moshi's field-name mappings
 * and passed between Android components as a Parcelable. The parcel format is written by hand:
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order,
 * because the reader takes values by position and not by name. Booleans are stored as ints, and
 * nullable strings rely on Parcel writing null directly.
 */
package com.taltaza.io.models.messages

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/**
 * Represents the information of a user within the context of a conversation
 */
@SuppressLint("ParcelCreator")
data class ConversationUser(
    @Json(name = "user_id") val id: Long,
    @Json(name = "first_name") val firstName: String,
    @Json(name = "last_name") val lastName: String,
    @Json(name = "image_url") val image: String?,
    @Json(name = "job_title") val jobTitle: String?,
    val department: String?,
    @Json(name = "phone_number") val phoneNumber: String?,
    val email: String,
    val description: String?,
    @Json(name = "linkedin_url") val linkedinUrl: String?,
    val skype: String?,
    @Json(name = "is_self") val isSelf: Boolean = false,
    @Json(name = "is_admin") val isAdmin: Boolean = false,
    @Json(name = "removed") val isRemoved: Boolean = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConversationUser> =
            object : Parcelable.Creator<ConversationUser> {
                // Reads the values back in exactly the order writeToParcel wrote them, so adding
                // or moving a field means changing both methods. The !! on firstName, lastName and
                // email throws if a null string comes back for them.
                override fun createFromParcel(parcel: Parcel): ConversationUser {
                    return ConversationUser(
                        parcel.readLong(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString()!!,
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                    )
                }

                override fun newArray(size: Int): Array<ConversationUser?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Returns 0 because the parcel holds no file descriptors or other special objects that need
     * flagging.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(firstName)
        out.writeString(lastName)
        out.writeString(image)
        out.writeString(jobTitle)
        out.writeString(department)
        out.writeString(phoneNumber)
        out.writeString(email)
        out.writeString(description)
        out.writeString(linkedinUrl)
        out.writeString(skype)
        // Each flag is written as 1 or 0, and the reader treats any nonzero int as true.
        out.writeInt(if (isSelf) 1 else 0)
        out.writeInt(if (isAdmin) 1 else 0)
        out.writeInt(if (isRemoved) 1 else 0)
    }
}
