/*
 * Holds search results grouped by kind, with Moshi filling each nullable list from its JSON key,
 * and lets the whole result travel through an Android Parcel. writeToParcel writes the seven lists
 * in a fixed order, and CREATOR.createFromParcel reads them back in exactly that order. Each list
 * element writes and reads its own fields through its type's own Parcelable code. A null list and
 * an empty list stay distinct after a round trip.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/**
 * The companion object named CREATOR is what Android uses to rebuild instances; the annotation
 * silences lint's check for that creator.
 */
@SuppressLint("ParcelCreator")
data class CourseSearchItem (
    @Json(name = "pages") val searchPageItem:List<SearchPageItem>?,
    @Json(name = "stories") val searchStoriesItem:List<SearchStoriesItem>?,
    @Json(name = "glossaries") val glossarySearchItem:List<GlossarySearchItem>?,
    @Json(name = "faqs") val faqsSearchItem:List<FaqsSearchItem>?,
    @Json(name = "chapters") val chaptersSearchItem:List<ChaptersSearchItem>?,
    @Json(name = "checklists") val checklistId:List<ChecklistsSearchItem>?,
    @Json(name = "people") val people:List<PeopleSearchItem>?
) : Parcelable {
    /**
     * Zero reports no special contents, such as file descriptors, in the written data.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Each list is written as a presence flag (0 = null), then its size and items
    override fun writeToParcel(out: Parcel, flags: Int) {
        // An empty list writes flag 1 and size 0, so it is read back as an empty list, not as
        // null.
        if (searchPageItem == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(searchPageItem.size)
            // Each item appends its fields directly after the size, so the reader can take them
            // one item at a time with no separators.
            searchPageItem.map {
                it.writeToParcel(out, flags)
            }
        }
        if (searchStoriesItem == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(searchStoriesItem.size)
            searchStoriesItem.map {
                it.writeToParcel(out, flags)
            }
        }
        if (glossarySearchItem == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(glossarySearchItem.size)
            glossarySearchItem.map {
                it.writeToParcel(out, flags)
            }
        }
        if (faqsSearchItem == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(faqsSearchItem.size)
            faqsSearchItem.map {
                it.writeToParcel(out, flags)
            }
        }
        if (chaptersSearchItem == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(chaptersSearchItem.size)
            chaptersSearchItem.map {
                it.writeToParcel(out, flags)
            }
        }
        // Checklists are written sixth, matching the sixth read in createFromParcel and the sixth
        // constructor argument.
        if (checklistId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(checklistId.size)
            checklistId.map {
                it.writeToParcel(out, flags)
            }
        }
        if (people == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(people.size)
            people.map {
                it.writeToParcel(out, flags)
            }
        }

    }
    /**
     * Reads must mirror writeToParcel field for field; adding, removing or reordering a list in
     * one place without the other shifts every later read onto the wrong data.
     */
    companion object CREATOR : Parcelable.Creator<CourseSearchItem> {

        override fun createFromParcel (parcel: Parcel): CourseSearchItem {
            val searchPageItem: MutableList<SearchPageItem>?
            searchPageItem = if (parcel.readInt() == 0) {
                null
            } else {
                // For example, a stream starting 1, 2 followed by two page items yields a list of
                // two, and reading then resumes at the stories flag.
                val size = parcel.readInt()

                val list = mutableListOf<SearchPageItem>()
                // A size of 0 skips the loop and yields an empty list.
                for (i in 0 until size) {
                    // Each element's creator consumes exactly the fields that element wrote,
                    // leaving the parcel at the start of the next item.
                    SearchPageItem.CREATOR.createFromParcel(parcel).let {
                        list.add(it)
                    }
                }
                list
            }
            val searchStoriesItem: MutableList<SearchStoriesItem>?
            searchStoriesItem = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()

                val list = mutableListOf<SearchStoriesItem>()
                for (i in 0 until size) {
                    SearchStoriesItem.CREATOR.createFromParcel(parcel).let {
                        list.add(it)
                    }
                }
                list
            }

            val glossarySearchItem: MutableList<GlossarySearchItem>?
            glossarySearchItem = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()

                val list = mutableListOf<GlossarySearchItem>()
                for (i in 0 until size) {
                    GlossarySearchItem.CREATOR.createFromParcel(parcel).let {
                        list.add(it)
                    }
                }
                list
            }

            val faqsSearchItem: MutableList<FaqsSearchItem>?
            faqsSearchItem = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()

                val list = mutableListOf<FaqsSearchItem>()
                for (i in 0 until size) {
                    FaqsSearchItem.CREATOR.createFromParcel(parcel).let {
                        list.add(it)
                    }
                }
                list
            }

            val chaptersSearchItem: MutableList<ChaptersSearchItem>?
            chaptersSearchItem = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()

                val list = mutableListOf<ChaptersSearchItem>()
                for (i in 0 until size) {
                    ChaptersSearchItem.CREATOR.createFromParcel(parcel).let {
                        list.add(it)
                    }
                }
                list
            }
            // This local has a different name, but it fills the checklistId property through its
            // position in the constructor.
            val checkListSearchItems: MutableList<ChecklistsSearchItem>?
            checkListSearchItems = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()

                val list = mutableListOf<ChecklistsSearchItem>()
                for (i in 0 until size) {
                    ChecklistsSearchItem.CREATOR.createFromParcel(parcel).let {
                        list.add(it)
                    }
                }
                list
            }
            val people: MutableList<PeopleSearchItem>?
            people = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()

                val list = mutableListOf<PeopleSearchItem>()
                for (i in 0 until size) {
                    PeopleSearchItem.CREATOR.createFromParcel(parcel).let {
                        list.add(it)
                    }
                }
                list
            }
            // Arguments are positional and must follow the constructor's order, which matches the
            // read order above.
            return CourseSearchItem(searchPageItem,searchStoriesItem,glossarySearchItem,faqsSearchItem,chaptersSearchItem,checkListSearchItems,people)
        }



        /**
         * Gives a null-filled array of the requested size, used when Android reads arrays of this
         * type.
         */
        override fun newArray(size: Int): Array<CourseSearchItem?> {
            return arrayOfNulls(size)
        }
    }

}
