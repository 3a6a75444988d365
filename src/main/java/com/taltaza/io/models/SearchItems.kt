/*
 * Holds one search result entry and writes it to an Android Parcel, and the CREATOR companion
 * rebuilds it from one. A Parcel carries no field names, so writeToParcel and createFromParcel
 * must handle fields in the same order with the same encodings, and a new field needs matching
 * changes in both. The type value overrides the TypeSearchCat contract, and the nested SearchType
 * enum lists named Long codes.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class SearchItems(
    val title: String,
    override val type: Long,
    val name: String?,
    val storyId: Long?,
    val chapterId: Long?,
    val id: Long?,
    val imageUrl: String?,
    val checked: Boolean?,
    val categoryId: Long?,
    val isSeeMore: Boolean
) : Parcelable, TypeSearchCat {
    // Nullable values are preceded by a presence flag (0 = null, 1 = value follows)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Title is non-null, so a real string is always written here; the reader's !! depends on
        // that.
        parcel.writeString(title)
        parcel.writeLong(type)
        parcel.writeString(name)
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
        if (id == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeString(imageUrl)
        // Checked takes two ints when present: the flag, then 1 for true or 0 for false. For
        // example, false writes 1,0 and null writes only 0.
        if (checked == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (checked) 1 else 0)
        }
        if (categoryId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(categoryId)
        }
        // IsSeeMore is non-null, so it takes a single int with no presence flag.
        parcel.writeInt(if (isSeeMore) 1 else 0)
    }

    /**
     * Zero means the contents include no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchItems> {
        override fun createFromParcel(parcel: Parcel): SearchItems {
            // Arguments are read in the order they were written. For example, a null storyId reads
            // flag 0 and skips readLong, so the next readInt is chapterId's flag.
            return SearchItems(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readInt() != 0
            )
        }

        /**
         * Gives the Parcelable framework an all-null array of the requested size to fill.
         */
        override fun newArray(size: Int): Array<SearchItems?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Each constant carries a fixed Long code from 0 to 6 in type.
     */
    enum class SearchType(val type: Long) {
        Page(0),
        Stories(1),
        Glossaries(2),
        FAQ(3),
        Chapters(4),
        CheckList(5),
        People(6);

    }
}
