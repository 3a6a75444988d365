/*
 * A theme model holds nullable color strings and three optional font stylings. It is read from
 * JSON through Moshi, where @Json maps the snake_case keys onto these properties, and it is passed
 * between Android components as a Parcelable. writeToParcel writes the five color strings first.
 * Then, for each styling, it writes an int flag followed by that styling's own fields.
 * createFromParcel reads in exactly the same order, so adding or reordering a field needs matching
 * changes on both sides.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@Suppress("unused")
@SuppressLint("ParcelCreator")
data class CustomTheme(
    val primary: String?,
    @Json(name = "primary_dark")
    val primaryDark: String?,
    val secondary: String?,
    val contrast: String?,
    @Json(name = "contrast_text")
    val contrastText: String?,

    @Json(name = "title_font")
    val titleFontStyling: CustomFontStyling?,
    @Json(name = "description_font")
    val descriptionFontStyling: CustomFontStyling?,
    @Json(name = "answers_font")
    val answerFontStyling: CustomFontStyling?

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(primary)
            writeString(primaryDark)
            writeString(secondary)
            writeString(contrast)
            writeString(contrastText)
        }
        // The flag is 0 for a null styling, and nothing else is written for it; it is 1 when the
        // styling's four strings follow, so the reader knows whether to parse a nested object.
        titleFontStyling.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                it.writeToParcel(out, flags)
            }
        }
        descriptionFontStyling.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                it.writeToParcel(out, flags)
            }
        }
        answerFontStyling.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                it.writeToParcel(out, flags)
            }
        }
    }

    /**
     * The companion is named CREATOR so that Android finds the Parcelable's static creator under
     * the name it looks up.
     */
    companion object CREATOR : Parcelable.Creator<CustomTheme> {
        override fun createFromParcel(parcel: Parcel): CustomTheme {
            // Each readInt consumes one styling's presence flag before its optional fields. For
            // example, a theme with only a description font is read as flag 0, then flag 1 plus
            // four strings, then flag 0.
            return CustomTheme(
                primary = parcel.readString(),
                primaryDark = parcel.readString(),
                secondary = parcel.readString(),
                contrast = parcel.readString(),
                contrastText = parcel.readString(),
                titleFontStyling = if (parcel.readInt() == 0) null else CustomFontStyling.CREATOR.createFromParcel(
                    parcel
                ),
                descriptionFontStyling = if (parcel.readInt() == 0) null else CustomFontStyling.CREATOR.createFromParcel(
                    parcel
                ),
                answerFontStyling = if (parcel.readInt() == 0) null else CustomFontStyling.CREATOR.createFromParcel(
                    parcel
                )
            )
        }

        override fun newArray(size: Int): Array<CustomTheme?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The nested styling's parcel layout is just font, color, weight and url in declaration order,
     * with no flag of its own, because the enclosing theme writes the presence flag.
     */
    data class CustomFontStyling(
        val font: String?,
        val color: String?,
        val weight: String?,
        val url: String?,

        ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.apply {
                writeString(font)
                writeString(color)
                writeString(weight)
                writeString(url)
            }
        }

        companion object CREATOR : Parcelable.Creator<CustomFontStyling> {
            /**
             * The strings must be read in the same order writeToParcel writes them, or the values
             * land in the wrong fields.
             */
            override fun createFromParcel(parcel: Parcel): CustomFontStyling {
                return CustomFontStyling(
                    font = parcel.readString(),
                    color = parcel.readString(),
                    weight = parcel.readString(),
                    url = parcel.readString(),
                )
            }

            override fun newArray(size: Int): Array<CustomFontStyling?> {
                return arrayOfNulls(size)
            }
        }
    }
}
