/*
 * Holds a leaderboard response (entries, wave, due date, story and next page) that Moshi builds
 * from JSON, where the @Json names map wire keys such as "score" and "next_page" onto properties,
 * and lets it travel through Android Parcels. Each class writes its fields in a fixed order and
 * its CREATOR reads them back in exactly that order. A nullable number, list or story is preceded
 * by an int flag: 0 for null, 1 for present. The outer class hands entry and story serialization
 * to the nested classes, so any field change must be made in both the write and read paths.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class LeaderBoardData(
        @Json(name = "individual")
        val individual: List<LeaderBoardItemData>?,
        @Json(name = "overall")
        val overall: List<LeaderBoardItemData>?,
        @Json(name = "wave")
        val wave: Int?,
        @Json(name = "due_date")
        val dueDate: String?,
        @Json(name = "story")
        val story: LeaderBoardStory?,
        @Json(name = "next_page")
        val nextPageIndividual: Int?
) : Parcelable {
    /**
     * One leaderboard row; points is filled from the JSON key "score", and self is a nullable flag
     * carried as its own field.
     */
    data class LeaderBoardItemData(
            val position: Int?,
            val name: String?,
            @Json(name = "score")
            val points: Int?,
            val id: Long?,
            val self: Boolean?
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LeaderBoardItemData> = object : Parcelable.Creator<LeaderBoardItemData> {
                // Reads in the order writeToParcel wrote: flag and int for position, a bare string
                // for name, flag and int for points, flag and long for id, then flag and int for
                // self. For example, self = false is written as 1, 0, so the flag 1 is read and 0
                // != 0 gives false.
                override fun createFromParcel(parcel: Parcel): LeaderBoardItemData = with(parcel) {
                    LeaderBoardItemData(
                            if (readInt() == 0) null else readInt(),
                            readString(),
                            if (readInt() == 0) null else readInt(),
                            if (readInt() == 0) null else readLong(),
                            if (readInt() == 0) null else readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<LeaderBoardItemData?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                if (position == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(position)
                }
                writeString(name)
                if (points == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(points)
                }
                if (id == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeLong(id)
                }
                if (self == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    // Parcel has no Boolean write here, so true becomes 1 and false 0, which the
                    // CREATOR turns back with readInt() != 0.
                    writeInt(if (self) 1 else 0)
                }
            }

        }
    }

    data class LeaderBoardStory(
            val name: String?,
            @Json(name = "image_url")
            val imageUrl: String?
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LeaderBoardStory> = object : Parcelable.Creator<LeaderBoardStory> {
                // Both strings are read with no flag, in the same order writeToParcel writes them:
                // name first, then imageUrl.
                override fun createFromParcel(parcel: Parcel): LeaderBoardStory = with(parcel) {
                    LeaderBoardStory(
                            readString(),
                            readString()
                    )
                }

                override fun newArray(size: Int): Array<LeaderBoardStory?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(name)
                writeString(imageUrl)
            }

        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LeaderBoardData> = object : Parcelable.Creator<LeaderBoardData> {
            // Each list is read as flag, size, then that many entries from the same parcel. For
            // example, an individual list of two rows arrives as 1, 2, row, row.
            override fun createFromParcel(parcel: Parcel): LeaderBoardData = with(parcel) {
                LeaderBoardData(
                        if (readInt() == 0) null else {
                            val individual = mutableListOf<LeaderBoardItemData>()
                            // List(n) runs its initializer for indices 0 to n-1 in order, so
                            // entries are read in the sequence they were written.
                            individual.addAll(List(readInt()) { LeaderBoardItemData.CREATOR.createFromParcel(parcel) })
                            individual
                        },
                        if (readInt() == 0) null else {
                            val overall = mutableListOf<LeaderBoardItemData>()
                            overall.addAll(List(readInt()) { LeaderBoardItemData.CREATOR.createFromParcel(parcel) })
                            overall
                        },
                        if (readInt() == 0) null else readInt(),
                        readString(),
                        if (readInt() == 0) null else LeaderBoardStory.CREATOR.createFromParcel(parcel),
                        if (readInt() == 0) null else readInt()
                )
            }

            override fun newArray(size: Int): Array<LeaderBoardData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Holds the three top ranks counted from 1, while Index below gives the same three names
     * counted from 0.
     */
    enum class Position(val value: Int) {
        First( 1),
        Second(2),
        Third(3)
    }

    enum class Index(val value: Int) {
        First(0), Second(1), Third(2)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match createFromParcel exactly; if one read or write is moved, every
     * later field is read from the wrong offset.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            if (individual == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // The size goes before the entries so the reader knows how many entry CREATOR
                // calls to make.
                writeInt(individual.size)
                individual.forEach {
                    it.writeToParcel(this, flags)
                }
            }
            if (overall == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(overall.size)
                overall.forEach {
                    it.writeToParcel(this, flags)
                }
            }
            if (wave == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(wave)
            }
            // dueDate is written with no flag because writeString accepts null and readString
            // returns it.
            writeString(dueDate)
            if (story == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // The story follows its flag inline, with no length, and is read back by passing
                // the same parcel to the story's CREATOR.
                story.writeToParcel(this, flags)
            }
            if (nextPageIndividual == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(nextPageIndividual)
            }
        }

    }
}
