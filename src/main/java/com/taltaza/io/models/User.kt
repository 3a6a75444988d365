/*
 * Holds one user's profile as read from JSON and lets Android pass it between components as a
 * Parcelable. Moshi maps the snake_case keys named in the @Json annotations onto the properties.
 * writeToParcel and CREATOR.createFromParcel handle the same fields in the same fixed order, so
 * the two must always be changed together. Nullable Long, Double and Boolean values go through the
 * parcel as a presence int: 0 means null, and 1 is followed by the value. The class also serves as
 * a searchable item through getSearchCriteria and as a subcategory item through subCategoryId.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.taltaza.io.adapter.GenericAdapterSearchable
import java.util.Date

@SuppressLint("ParcelCreator")
data class User(
    var id: Long = 0,
    @Json(name = "email")
    var email: String? = null,
    @Json(name = "first_name")
    var firstName: String = "",
    @Json(name = "last_name")
    var lastName: String = "",
    var description: String? = null,
    @Json(name = "job_title")
    var jobTitle: String? = null,
    var department: String? = null,
    @Json(name = "phone_number")
    var phoneNumber: String? = null,
    @Json(name = "twitter_url")
    var twitterUrl: String? = null,
    @Json(name = "linkedin_url")
    var linkedinUrl: String? = null,
    @Json(name = "instagram_url")
    var instagramUrl: String? = null,
    var skype: String? = null,
    @Json(name = "image_url")
    var imageUrl: String? = null,
    @Json(name = "sub_category_id")
    override val subCategoryId: Long? = null,
    @Json(name = "allow_push")
    var allowPush: Boolean? = null,
    @Json(name = "linkedin_username")
    var linkedInUserName: String? = null,
    @Json(name = "facebook_url")
    var faceBookUrl: String? = null,
    @Json(name = "facebook_username")
    var faceBookName: String? = null,
    @Json(name = "instagram_username")
    var instagramName: String? = null,
    @Json(name = "policy_version_accepted")
    var policyVersionAccepted: Double? = null,
    @Json(name = "required_policy")
    var requiredPolicy: Double? = null,
    @Json(name = "policy_link")
    var policyLink: String? = null,
    @Json(name = "first_day")
    var firstDay: Date? = null,
    @Json(name = "show_first_day")
    var showFirstDay: Boolean? = null,
    @Json(name = "show_files")
    var showFiles: Boolean? = null,
    @Json(name = "show_description")
    var showDescription: Boolean? = null,
    @Json(name = "sort_by")
    var sortByFirstNameOrLastName: String? = null,
    @Json(name = "is_manager")
    var isManager: Boolean? = null,
    @Json(name = "chat_enabled")
    val messagesAreEnabled: Boolean? = false,
    @Json(name = "user_chat_id")
    var messagesUserId: Long? = null,
    @Json(name = "direct_links")
    val directLinks: DirectLink? = null,
    @Json(name = "allow_edit_email")
    val allowEditEmail: Boolean? = null,
    @Json(name = "data_deletion_requested_at")
    val dataDeletionRequestedAt: Date? = null,
    @Json(name = "show_checklist_info_popup")
    val showCheckListInfoPopup: Boolean? = null,
    var isManagerSelected: Boolean = false

) : Parcelable, GenericAdapterSearchable.Searchable, SubcategoryItem {

    // Called in setter form by the manager picker; the JVM name keeps it apart from the property's setter.
    @JvmName("setManagerSelectedFlag")
    fun setManagerSelected(selected: Boolean) {
        isManagerSelected = selected
    }

    // Builds an otherwise default user with only firstName set; lastName stays "", so fullName()
    // gives a trailing space, e.g. "Ana ".
    constructor(name: String) : this() {
        firstName = name
    }

    // Delegates with messagesAreEnabled = null instead of the primary default false, so users
    // built here write a 0 presence flag for it when parcelled. Fields not listed here, such as
    // twitterUrl and instagramUrl, keep their primary-constructor defaults.
    constructor(
        id: Long,
        email: String,
        firstName: String,
        lastName: String,
        description: String?,
        jobTitle: String?,
        department: String?,
        phoneNumber: String?,
        linkedinUrl: String?,
        skype: String?,
        image: String?
    ) : this(messagesAreEnabled = null) {

        this.id = id
        this.email = email
        this.firstName = firstName
        this.lastName = lastName
        this.description = description
        this.jobTitle = jobTitle
        this.department = department
        this.phoneNumber = phoneNumber
        this.linkedinUrl = linkedinUrl
        this.skype = skype
        this.imageUrl = image
    }

    // Always joins with one space, even when a part is empty: "Ana" and "" give "Ana ", and "" and
    // "Lee" give " Lee".
    fun fullName(): String {
        return "$firstName $lastName"
    }

    // Appends the job title straight after the full name with no separator, e.g. "Ana Lee" plus
    // "Designer" gives "Ana LeeDesigner". A null or empty title leaves just the full name.
    override fun getSearchCriteria(): String {
        val sb = StringBuilder()
        sb.append(fullName())
        if (!jobTitle.isNullOrEmpty()) {
            sb.append(jobTitle)
        }
        return sb.toString()
    }

    // 0 means this parcel content carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Every write here must line up with a read in CREATOR, in the same position and type.
    // Inserting, removing or reordering one write shifts every later read and mis-assigns fields.
    // Strings go in directly, because writeString also accepts null.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeLong(id)
            writeString(email)
            writeString(firstName)
            writeString(lastName)
            writeString(description)
            writeString(jobTitle)
            writeString(department)
            writeString(phoneNumber)
            writeString(twitterUrl)
            writeString(linkedinUrl)
            writeString(instagramUrl)
            writeString(skype)
            writeString(imageUrl)
            // Presence-flag encoding: subCategoryId 42 writes 1 then 42L, while null writes only 0
            // and no value.
            if (subCategoryId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(subCategoryId)
            }
            // A nullable Boolean takes two ints. false writes 1, 0; true writes 1, 1; null writes
            // a single 0.
            if (allowPush == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (allowPush!!) 1 else 0)
            }
            writeString(linkedInUserName)
            writeString(faceBookUrl)
            writeString(faceBookName)
            writeString(instagramName)
            // A Double uses the same flag scheme, e.g. 2.5 writes 1 then 2.5.
            if (policyVersionAccepted == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeDouble(policyVersionAccepted!!)
            }
            if (requiredPolicy == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeDouble(requiredPolicy!!)
            }
            writeString(policyLink)
            // Date is Serializable, and writeSerializable also takes null, so this field needs no
            // presence flag of its own.
            writeSerializable(firstDay)
            if (showFirstDay == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (showFirstDay!!) 1 else 0)
            }
            if (showFiles == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (showFiles!!) 1 else 0)
            }
            if (showDescription == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (showDescription!!) 1 else 0)
            }

            // Written as a plain nullable string, read back by the readString just before the
            // isManager flag.
            writeString(sortByFirstNameOrLastName)
            if (isManager == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (isManager!!) 1 else 0)
            }
            if (messagesAreEnabled == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (messagesAreEnabled!!) 1 else 0)
            }
            if (messagesUserId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(messagesUserId!!)
            }
            // After the flag, DirectLink writes its own fields inline into this same parcel.
            // CREATOR reads them back with DirectLink.CREATOR in the same slot, so any change to
            // DirectLink's layout affects every read that follows.
            if (directLinks == null) {
                writeInt(0)
            } else {
                writeInt(1)
                directLinks.writeToParcel(this, flags)
            }
            if (allowEditEmail == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (allowEditEmail) 1 else 0)
            }
            // Serialized without a flag, matching the named readSerializable argument in CREATOR.
            writeSerializable(dataDeletionRequestedAt)
            if (showCheckListInfoPopup == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (showCheckListInfoPopup) 1 else 0)
            }
            // isManagerSelected is non-null, so it has no presence flag; it is the last value
            // written and the last read.
            writeInt(if (isManagerSelected) 1 else 0)
        }
    }

    // Android looks up a static CREATOR field on Parcelable classes; @JvmField exposes this
    // property as that field instead of behind a getter.
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<User> {
            // Arguments are passed by position into the primary constructor, so their order must
            // follow both the constructor's parameter order and the write order. The first
            // thirteen cover id through imageUrl.
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                User(
                    readLong(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() == 0) {
                        // A 0 flag means the value was null, so nothing more is read for this
                        // field.
                        null
                    } else {
                        readLong()
                    },
                    if (readInt() == 0) {
                        null
                    } else {
                        // Turns the stored int back into a Boolean: 1 gives true, 0 gives false.
                        readInt() != 0
                    },
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() == 0) {
                        // The Double is read only when its flag was 1, matching the writer, which
                        // skips it for null.
                        null
                    } else {
                        readDouble()
                    },
                    if (readInt() == 0) {
                        null
                    } else {
                        readDouble()
                    },
                    readString(),
                    readSerializable() as Date?,
                    if (readInt() == 0) {
                        null
                    } else {
                        readInt() != 0
                    },
                    if (readInt() == 0) {
                        null
                    } else {
                        readInt() != 0
                    },
                    if (readInt() == 0) {
                        null
                    } else {
                        readInt() != 0
                    },
                    readString(),
                    if (readInt() == 0) { //is Manager
                        null
                    } else {
                        readInt() != 0
                    },
                    if (readInt() == 0) {    // messagesAreEnabled
                        null
                    } else {
                        readInt() != 0
                    },
                    if (readInt() == 0) {
                        null
                    } else {
                        readLong()
                    },
                    if (readInt() == 0) {
                        null
                    } else {
                        // Reads DirectLink's fields from the current parcel position, then leaves
                        // the position at the allowEditEmail flag.
                        DirectLink.CREATOR.createFromParcel(this)
                    },
                    if (readInt() == 0) {
                        null
                    } else {
                        readInt() != 0
                    },
                    dataDeletionRequestedAt = readSerializable() as Date?,
                    if (readInt() == 0) {
                        null
                    } else {
                        readInt() != 0
                    },
                    readInt() != 0
                )
            }

            // Returns an array of the requested size, filled with nulls, for the parcel to fill
            // when it reads arrays of User.
            override fun newArray(size: Int) = arrayOfNulls<User?>(size)
        }


    }

}
