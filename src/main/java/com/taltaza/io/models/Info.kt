/*
 * Models an info payload that Moshi builds from JSON, where the @Json names map the snake_case
 * keys, and that is passed between Android components as a Parcelable. Info holds six optional
 * lists. Its parcel constructor reads them back in the same order writeToParcel writes them. Each
 * list is written behind an int presence flag and, when present, its size. Subcategory and
 * InfoItem follow the same pattern for their own fields. Adding or reordering a field means
 * changing the writer and the reader together, or every later read lands on the wrong bytes.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class Info(

    @Json(name = "sub_categories")
    val subCategories: List<Subcategory>?,
    val files: List<InfoItem>?,
    val people: List<User>?,
    val glossary: List<InfoItem>?,
    val faq: List<InfoItem>?,
    val signings: List<InfoItem>?
): Parcelable{

    // Each list is stored as a presence flag, followed by its size and items when present
    constructor(parcel: Parcel) : this(
        if(parcel.readInt() == 0) null else List(parcel.readInt()) { Subcategory.createFromParcel(parcel) },
        if(parcel.readInt() == 0) null else List(parcel.readInt()) { InfoItem.createFromParcel(parcel) },
        if(parcel.readInt() == 0) null else List(parcel.readInt()) { User.CREATOR.createFromParcel(parcel) },
        if(parcel.readInt() == 0) null else List(parcel.readInt()) { InfoItem.createFromParcel(parcel) },
        if(parcel.readInt() == 0) null else List(parcel.readInt()) { InfoItem.createFromParcel(parcel) },
        if(parcel.readInt() == 0) null else List(parcel.readInt()) { InfoItem.createFromParcel(parcel) }
    ) {
    }

    /**
     * Order is subCategories, files, people, glossary, faq, signings, matching the constructor's
     * arguments. A list of two files writes 1, 2, then both items. A null list writes only 0. An
     * empty list writes 1 and 0, and reads back as an empty list, not null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if(subCategories == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            // The size lets the reader call List(size) and pull exactly that many items before
            // moving on to the next flag.
            parcel.writeInt(subCategories.size)
            for(item in subCategories)
                item.writeToParcel(parcel, flags)
        }

        if(files== null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(files.size)
            for(item in files)
                item.writeToParcel(parcel, flags)
        }

        if(people == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(people.size)
            for(item in people)
                item.writeToParcel(parcel, flags)
        }

        if(glossary == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(glossary.size)
            for(item in glossary)
                item.writeToParcel(parcel, flags)
        }

        if(faq == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(faq.size)
            for(item in faq)
                item.writeToParcel(parcel, flags)
        }

        if(signings == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(signings.size)
            for(item in signings)
                item.writeToParcel(parcel, flags)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through the companion's name CREATOR. createFromParcel just hands
     * the parcel to the secondary constructor.
     */
    companion object CREATOR : Parcelable.Creator<Info> {
        override fun createFromParcel(parcel: Parcel): Info {
            return Info(parcel)
        }

        override fun newArray(size: Int): Array<Info?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Written as long, string, int with no flags. The reader's title is forced with !!, so a
     * parcel holding a null string in that slot throws on read.
     */
    data class Subcategory(
        val id: Long,
        val title: String,
        val sequence: Int
    ): Parcelable{
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readInt()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeString(title)
            parcel.writeInt(sequence)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Subcategory> {
            override fun createFromParcel(parcel: Parcel): Subcategory {
                return Subcategory(parcel)
            }

            override fun newArray(size: Int): Array<Subcategory?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Only title is required. The other fields are nullable, so they are written either with
     * writeString, which stores null itself, or behind a 0/1 flag.
     */
    data class InfoItem(
        val id: Long?,
        val title: String,
        val description: String?,
        @Json(name = "image_url")
        var imageUrl: String?,
        val url: String?,
        @Json(name = "sub_category_id")
        override var subCategoryId: Long?,
        @Json(name = "group_id")
        val groupId: Long?,
        @Json(name = "direct_links")
        val directLinks: DirectLink?
    ): Parcelable, Comparable<InfoItem>, SubcategoryItem{

        /**
         * The reads mirror writeToParcel step by step: flag and id, title, description, imageUrl,
         * url, flag and subCategoryId, flag and groupId, then flag and DirectLink.
         */
        constructor(parcel: Parcel) : this(
            if(parcel.readInt() == 0) null else parcel.readLong(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if(parcel.readInt() == 0) null else parcel.readLong(),
            if(parcel.readInt() == 0) null else parcel.readLong(),
            if(parcel.readInt() != 0) DirectLink.CREATOR.createFromParcel(parcel) else null
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if(id == null) parcel.writeInt(0)
            else{
                parcel.writeInt(1)
                parcel.writeLong(id)
            }
            parcel.writeString(title)
            parcel.writeString(description)
            parcel.writeString(imageUrl)
            parcel.writeString(url)
            if(subCategoryId == null) parcel.writeInt(0)
            else{
                parcel.writeInt(1)
                // subCategoryId is an overriding var, so Kotlin cannot smart-cast it after the
                // null check, and !! is needed here.
                parcel.writeLong(subCategoryId!!)
            }
            if(groupId == null) parcel.writeInt(0)
            else{
                parcel.writeInt(1)
                parcel.writeLong(groupId)
            }
            if(directLinks == null) parcel.writeInt(0)
            else{
                parcel.writeInt(1)
                directLinks.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<InfoItem> {
            override fun createFromParcel(parcel: Parcel): InfoItem {
                return InfoItem(parcel)
            }

            override fun newArray(size: Int): Array<InfoItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Sorting is by title, ignoring case. "apple" sorts before "Banana", and "Faq" against
         * "faq" returns 0.
         */
        override fun compareTo(other: InfoItem): Int {
            return title.compareTo(other.title,true)
        }
    }


}
