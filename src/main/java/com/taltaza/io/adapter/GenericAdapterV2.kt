/*
 * Binds a list with one layout like GenericAdapter and records, in holderHashMap, the holder bound
 * at each position. onBindViewHolder stores the holder before calling setItem. Assigning items
 * clears the map before refreshing, so every entry comes from a bind of the current list.
 */
package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.extensions.inflate

/**
 * GenericAdapter that also remembers the last holder bound at each position, so rows that are
 * scrolled out of view can still be read back through holderHashMap.
 */
class GenericAdapterV2<T>(
        private val holderGenerator: (view: View) -> AbstractViewHolder<T>,
        private val clickListener: ClickListener<T>? = null,
        private val layoutIdRes: Int
) : RecyclerView.Adapter<GenericAdapterV2.AbstractViewHolder<T>>() {

    /**
     * RecyclerView reuses holders, so one holder can sit under several positions; it then shows
     * whichever item it was bound to last.
     */
    val holderHashMap = HashMap<Int, AbstractViewHolder<T>>()

    var items: List<T> = emptyList()
        /**
         * Only the setter is renamed: setItems(List?) below would clash with it in Java, and
         * nothing declares getItems twice.
         */
        @JvmName("assignItems") set(value) {
            field = value
            holderHashMap.clear()
            notifyDataSetChanged()
        }

    fun setItems(items: List<T>?) {
        this.items = items ?: emptyList()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<T> {
        return holderGenerator.invoke(parent.inflate(layoutIdRes))
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<T>, position: Int) {
        holderHashMap[position] = holder
        // isFirst and isLast come from the position: in a list of 3, only positions 0 and 2 get
        // true.
        holder.setItem(items[position], clickListener, position == 0, position == items.size - 1)
    }

    abstract class AbstractViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var clickListener: ClickListener<T>? = null
        protected var item: T? = null
        private var first: Boolean? = null
        private var last: Boolean? = null

        protected fun isFirst(): Boolean? = first

        protected fun isLast(): Boolean? = last

        protected abstract fun bindItem(item: T)

        fun setItem(item: T, clickListener: ClickListener<T>?, isFirst: Boolean, isLast: Boolean) {
            this.clickListener = clickListener
            this.item = item
            this.first = isFirst
            this.last = isLast
            bindItem(item)
        }

    }

    interface ClickListener<T> {

        fun onClicked(item: T)

    }
}
