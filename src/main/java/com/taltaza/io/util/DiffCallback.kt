/*
 * Compares an old and a new list of Story for DiffUtil: rows match when their ids are equal, and a
 * matched row is unchanged only when the whole Story equals its counterpart.
 */
package com.taltaza.io.util

import androidx.recyclerview.widget.DiffUtil
import com.taltaza.io.models.Story

/**
 * The new list is the first constructor argument and the old list is the second, so swapping them
 * reverses the reported changes.
 */
class DiffCallback(
    private var newStories: List<Story>,
    private var oldStories: List<Story>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldStories.size
    }

    override fun getNewListSize(): Int {
        return newStories.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldStories[oldItemPosition].id
        val new = newStories[newItemPosition].id
        return old == new
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldStories[oldItemPosition] == newStories[newItemPosition]
    }
}
