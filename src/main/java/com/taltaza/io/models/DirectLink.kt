/*
 * Carries four optional lists of DirectLinksData entries and writes them into an Android Parcel by
 * hand. writeToParcel writes each list in field order as a presence flag (0 for null, 1
 * otherwise), then a count, then each entry's own parcel form. CREATOR.createFromParcel reads that
 * same sequence back. The two sides share only this layout, so any change to field order or
 * encoding must be made on both.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable

data class DirectLink(
    val name: List<DirectLinksData>?,
    val description: List<DirectLinksData>?,
    val title: List<DirectLinksData>?,
    val answer: List<DirectLinksData>?
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Example: name null and the other three lists empty writes 0, then 1,0 three times, so empty
     * lists come back as empty rather than null; a non-empty list writes 1, its size, then each
     * element inline.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (name == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(name.size)
            name.forEach { it.writeToParcel(this, flags) }
        }
        if (description == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(description.size)
            description.forEach { it.writeToParcel(this, flags) }
        }
        if (title == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(title.size)
            title.forEach { it.writeToParcel(this, flags) }
        }
        if (answer == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(answer.size)
            answer.forEach { it.writeToParcel(this, flags) }
        }
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DirectLink> = object : Parcelable.Creator<DirectLink> {
            override fun createFromParcel(source: Parcel): DirectLink =
                DirectLink(
                    when {
                        // Each readInt here consumes a presence flag; the four arguments are
                        // evaluated in order, matching name, description, title, answer as
                        // written.
                        source.readInt() == 0 -> null
                        else -> {
                            val size = source.readInt()
                            // Preallocates to the stored count, then reads that many entries;
                            // DirectLinksData.CREATOR must consume exactly what its writeToParcel
                            // wrote, or every later field is read misaligned.
                            ArrayList<DirectLinksData>(size).apply {
                                repeat(size) { add(DirectLinksData.CREATOR.createFromParcel(source)) }
                            }
                        }
                    },
                    when {
                        source.readInt() == 0 -> null
                        else -> {
                            val size = source.readInt()
                            ArrayList<DirectLinksData>(size).apply {
                                repeat(size) { add(DirectLinksData.CREATOR.createFromParcel(source)) }
                            }
                        }
                    },
                    when {
                        source.readInt() == 0 -> null
                        else -> {
                            val size = source.readInt()
                            ArrayList<DirectLinksData>(size).apply {
                                repeat(size) { add(DirectLinksData.CREATOR.createFromParcel(source)) }
                            }
                        }
                    },
                    when {
                        source.readInt() == 0 -> null
                        else -> {
                            val size = source.readInt()
                            ArrayList<DirectLinksData>(size).apply {
                                repeat(size) { add(DirectLinksData.CREATOR.createFromParcel(source)) }
                            }
                        }
                    }
                )

            override fun newArray(size: Int): Array<out DirectLink?> = arrayOfNulls(size)
        }
    }
}
