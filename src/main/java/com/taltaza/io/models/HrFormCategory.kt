/*
 * Models one HR form category and its questions, filled from JSON by Moshi and made Parcelable by
 * hand. The questions are written inline after the category's own fields. Each question goes
 * through HrFormQuestion's own writeToParcel and is read back by its CREATOR, so both sides must
 * keep the same order.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class HrFormCategory(
    @Json(name = "category_id")
    val id: Long,
    @Json(name = "category_title")
    val title: String,
    @Json(name = "category_general_description")
    val description: String,
    @Json(name = "category_start_description")
    val startDescription: String,
    @Json(name = "category_end_description")
    val endDescription: String,
    @Json(name = "category_sequence")
    val sequence: Int,
    @Json(name = "category_questions")
    val questions: List<HrFormQuestion>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(startDescription)
        parcel.writeString(endDescription)
        parcel.writeInt(sequence)
        // A count prefix tells createFromParcel how many question records follow; with two
        // questions the parcel holds 2 and then both records back to back.
        parcel.writeInt(questions.size)
        for (question in questions)
            question.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<HrFormCategory> {
        override fun createFromParcel(parcel: Parcel): HrFormCategory {
            // The !! calls rely on the four strings having been written non-null, which holds for
            // parcels made by writeToParcel because those properties are non-nullable; a null
            // string in the parcel would throw here.
            return HrFormCategory(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                List(parcel.readInt()) { HrFormQuestion.CREATOR.createFromParcel(parcel) }
            )
        }

        override fun newArray(size: Int): Array<HrFormCategory?> {
            return arrayOfNulls(size)
        }
    }
}
