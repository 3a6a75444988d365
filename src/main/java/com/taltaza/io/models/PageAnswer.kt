/*
 * Holds one answer to a page: the time spent, optional text, a string map, a map of string lists
 * and an image uri. urlEncode turns the time, the text and the string map into a form-encoded
 * body; the list map and the image uri are not part of it. Parcelable is written by hand, so
 * createFromParcel must read fields in exactly the order writeToParcel writes them.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import java.net.URLEncoder

/**
 * The companion named CREATOR becomes the static CREATOR field that Parcelable needs.
 */
@SuppressLint("ParcelCreator")
data class PageAnswer(val timeSpend: Long, val text: String? = null, val answers: MutableMap<String, String>? = null, val arrayAnswers: Map<String, List<String>>? = null, val imageUri: String? = null): Parcelable {
    /**
     * Keys and values are URL-encoded as UTF-8, and the brackets are added unencoded. Entries
     * follow the map's iteration order. For example, {"3": "a b"} gives rankingAnswers[3]=a+b.
     */
    private fun encodeDictionary(dict: Map<String, String>): String {
        return dict.entries.map { entry ->
            val key = URLEncoder.encode(entry.key, "UTF-8")
            val v = URLEncoder.encode(entry.value, "UTF-8")
            "rankingAnswers[$key]=$v"
        }.joinToString("&")
    }
    /**
     * For example, timeSpend 12, text "hi there" and answers {"5": "2"} give
     * time_spend=12&text=hi+there&rankingAnswers[5]=2.
     */
    fun urlEncode(): String {
        var encoded = "time_spend=$timeSpend"
        // Null text is left out entirely, while empty text still adds "&text=".
        if (text != null) encoded += "&text=${URLEncoder.encode(text, "UTF-8")}"
        if (answers != null) encoded += "&${encodeDictionary(answers)}"
        return encoded
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PageAnswer> {
        override fun createFromParcel(parcel: Parcel): PageAnswer {
            val timeSpend = parcel.readLong()
            val text = parcel.readString()
            // A leading 0 or 1 tells a null map apart from an empty one; a count follows only
            // after a 1.
            val hasAnswers = parcel.readInt() != 0
            val answers = if (hasAnswers) {
                val answers = mutableMapOf<String, String>()
                val count = parcel.readInt()
                repeat(count) {
                    // writeToParcel only ever writes non-null keys and values, so these !! hold
                    // for parcels it produced.
                    answers[parcel.readString()!!] = parcel.readString()!!
                }
                answers
            } else {
                null
            }

            val hasArrayAnswers = parcel.readInt() != 0
            val arrayAnswers = if (hasArrayAnswers) {
                val arrayAnswers = mutableMapOf<String, MutableList<String>>()
                val count = parcel.readInt()
                repeat(count) {
                    // Reads each list in the format that writeStringList writes.
                    arrayAnswers[parcel.readString()!!] = parcel.createStringArrayList()!!
                }
                arrayAnswers
            } else {
                null
            }
            val imageUri = parcel.readString()
            return PageAnswer(timeSpend, text, answers, arrayAnswers, imageUri)
        }

        override fun newArray(size: Int) = arrayOfNulls<PageAnswer>(size)

    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(timeSpend)
        parcel.writeString(text)
        // The 0 makes the map read back as null rather than empty.
        if (answers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(answers.count())
            answers.forEach { answer ->
                parcel.writeString(answer.key)
                parcel.writeString(answer.value)
            }
        }
        if (arrayAnswers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(arrayAnswers.count())
            arrayAnswers.forEach { answer ->
                parcel.writeString(answer.key)
                parcel.writeStringList(answer.value)
            }
        }
        parcel.writeString(imageUri)
    }
}
