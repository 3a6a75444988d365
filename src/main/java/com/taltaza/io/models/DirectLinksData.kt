/*
 * Holds one linked word, its replacement text and seven optional ids, mapping snake_case JSON keys
 * onto fields through Moshi's @Json. Its Parcel form is written by hand: the two strings go first,
 * then each id as a presence flag (0 for null, 1 otherwise) followed by the long only when
 * present. CREATOR reads fields back in the same order, so the write and read sequences must stay
 * in step. DirectLink embeds this layout inline inside its own list encoding.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class DirectLinksData(
    @Json(name = "word") val word: String?,
    @Json(name = "replace_with") val replaceWith: String?,
    @Json(name = "story_id") val storyId: Long?,
    @Json(name = "chapter_id") val chapterId: Long?,
    @Json(name = "page_id") val pageId: Long?,
    @Json(name = "information_category_id") val informationCategoryId: Long?,
    @Json(name = "faq_id") val faqId: Long?,
    @Json(name = "person_id") val peopleId: Long?,
    @Json(name = "glossary_id") val glossaryId: Long?
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Example: word "a", replaceWith null, storyId 5 and all other ids null writes "a", a null
     * string, 1, 5, then six 0 flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(word)
        writeString(replaceWith)
        if (storyId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(storyId)
        }
        if (chapterId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(chapterId)
        }
        if (pageId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(pageId)
        }
        if (informationCategoryId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(informationCategoryId)
        }
        if (faqId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(faqId)
        }
        if (peopleId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(peopleId)
        }
        if (glossaryId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(glossaryId)
        }
        // Unit gives the with block, and so writeToParcel, the Unit return type the override
        // needs.
        Unit
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DirectLinksData> =
            object : Parcelable.Creator<DirectLinksData> {
                // Each id is preceded by a presence flag (0 = null)
                override fun createFromParcel(`in`: Parcel) = DirectLinksData(
                    `in`.readString(),
                    `in`.readString(),
                    if (`in`.readInt() == 0) null else `in`.readLong(),
                    if (`in`.readInt() == 0) null else `in`.readLong(),
                    if (`in`.readInt() == 0) null else `in`.readLong(),
                    if (`in`.readInt() == 0) null else `in`.readLong(),
                    if (`in`.readInt() == 0) null else `in`.readLong(),
                    if (`in`.readInt() == 0) null else `in`.readLong(),
                    if (`in`.readInt() == 0) null else `in`.readLong()
                )
                // Returns an array of nulls of the requested size.
                override fun newArray(size: Int) = arrayOfNulls<DirectLinksData>(size)
            }
    }

}
