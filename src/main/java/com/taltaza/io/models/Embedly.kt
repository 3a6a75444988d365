/*
 * Holds link metadata parsed from JSON, with Moshi's @Json names mapping snake_case keys to the
 * properties, and lets the object travel through an Android Parcel. writeToParcel writes every
 * property in constructor order, and CREATOR reads them back in that same order. Nullable ints,
 * the Boolean, Media and the FaviconColor list each get a 0/1 presence flag before their value.
 * Strings and string lists rely on Parcel's own null encoding. Adding, removing or reordering a
 * property needs the same change in both methods, or every later field is read from the wrong
 * position.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/**
 * The lint check on the creator field is silenced because the companion object named CREATOR
 * supplies it as a static field.
 */
@SuppressLint("ParcelCreator")
data class Embedly(
    @Json(name = "author_name") val authorName: String?,
    @Json(name = "author_url") val autorUrl: String?,
    val description: String?,
    val height: Int?,
    val html: String?,
    @Json(name = "provider_name") val providerName: String?,
    @Json(name = "provider_url") val providerUrl: String?,
    @Json(name = "thumbnail_height") val thumbnailHeight: Int?,
    @Json(name = "thumbnail_url") val thumbnailUrl: String?,
    @Json(name = "thumbnail_width") val thumbnailWidht: Int?,
    val title: String?,
    val type: String?,
    val url: String?,
    val version: String?,
    val width: Int?,
    @Json(name = "app_links") val appLinks: List<String>?,
    val authors: List<String>?,
    @Json(name = "cache_age") val cacheAge: Int?,
    val content: String?,
    val embeds: List<String>?,
    val entities: List<String>?,
    @Json(name = "favicon_colors") val faveIconColors: List<FaviconColor>?,
    @Json(name = "favicon_url") val faveIconUrl: String?,
    val images: List<String>?,
    val keywords: List<String>?,
    val language: String?,
    val lead: String?,
    val media: Media?,
    val offset: Int?,
    val published: String?,
    val related: List<String>?,
    val safe: Boolean?,
    @Json(name = "error_message") val errorMessage: String?,
    @Json(name = "error_code") val errorCode: String?
) : Parcelable {

    /**
     * Reads must match writeToParcel exactly in order and count, since a Parcel carries no field
     * names.
     */
    companion object CREATOR : Parcelable.Creator<Embedly> {
        override fun createFromParcel(parcel: Parcel): Embedly {
            // Arguments are positional, in constructor order. A nullable int reads its flag first:
            // for height, flag 0 gives null with nothing more consumed, while flag 1 followed by
            // 300 gives 300.
            return Embedly(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                if (parcel.readInt() == 0) null else {
                    // Size followed by each color written without a per-item marker
                    val size = parcel.readInt()
                    val colors = ArrayList<FaviconColor>(size)
                    for (i in 0 until size) {
                        // Each element is read by FaviconColor's own creator, which must consume
                        // exactly what its writeToParcel wrote, or all later fields shift.
                        colors.add(FaviconColor.CREATOR.createFromParcel(parcel))
                    }
                    // The filled list is the value of the else branch and becomes the
                    // faveIconColors argument.
                    colors
                },
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Media.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.createStringArrayList(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of the requested size with every slot null, for Parcel to fill.
         */
        override fun newArray(size: Int): Array<Embedly?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * No special contents such as file descriptors are flagged.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order defines the byte layout that createFromParcel depends on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(authorName)
        parcel.writeString(autorUrl)
        parcel.writeString(description)
        // Null writes only 0; a value writes 1 and then the value, so a height of 300 takes two
        // ints.
        if (height == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(height)
        }
        parcel.writeString(html)
        parcel.writeString(providerName)
        parcel.writeString(providerUrl)
        if (thumbnailHeight == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(thumbnailHeight)
        }
        parcel.writeString(thumbnailUrl)
        if (thumbnailWidht == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(thumbnailWidht)
        }
        parcel.writeString(title)
        parcel.writeString(type)
        parcel.writeString(url)
        parcel.writeString(version)
        if (width == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(width)
        }
        // writeStringList encodes a null list itself, and createStringArrayList turns that back
        // into null, so no extra flag is written.
        parcel.writeStringList(appLinks)
        parcel.writeStringList(authors)
        if (cacheAge == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(cacheAge)
        }
        parcel.writeString(content)
        parcel.writeStringList(embeds)
        parcel.writeStringList(entities)
        // Two colors are written as 1, 2, then the first color's fields, then the second's. A null
        // list writes only 0.
        if (faveIconColors == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(faveIconColors.size)
            for (color in faveIconColors) {
                // The flags are passed through unchanged to each element's own writer.
                color.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(faveIconUrl)
        parcel.writeStringList(images)
        parcel.writeStringList(keywords)
        parcel.writeString(language)
        parcel.writeString(lead)
        if (media == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Media is flattened inline right after its flag, and the read side rebuilds it with
            // Media.CREATOR.
            media.writeToParcel(parcel, flags)
        }
        if (offset == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(offset)
        }
        parcel.writeString(published)
        parcel.writeStringList(related)
        // Null becomes the single int 0, true becomes 1 then 1, and false becomes 1 then 0. The
        // reader treats any nonzero second int as true.
        if (safe == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (safe) 1 else 0)
        }
        // The error fields close the layout, so a field added after them needs a matching read at
        // the end of createFromParcel.
        parcel.writeString(errorMessage)
        parcel.writeString(errorCode)
    }
}
