/*
 * Binds a list of any type to a RecyclerView through a caller-supplied holder factory.
 * onCreateViewHolder inflates layoutIdRes and hands the view to holderGenerator. onBindViewHolder
 * calls setItem, which stores the item, the click listener and the row's first/last flags before
 * calling the subclass's bindItem.
 */
package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.extensions.inflate

/**
 * One item layout for every row. Assigning items (or calling setItems) refreshes the whole list.
 */
class GenericAdapter<T>(
        private val holderGenerator: (view: View) -> AbstractViewHolder<T>,
        private val clickListener: ClickListener<T>? = null,
        private val layoutIdRes: Int,
        items: List<T>? = null
) : RecyclerView.Adapter<GenericAdapter.AbstractViewHolder<T>>() {

    var items: List<T> = items ?: emptyList()
        /**
         * Renamed so the accessors do not clash in Java with getItems() and setItems() below,
         * which have the same JVM signatures.
         */
        @JvmName("items") get
        @JvmName("assignItems") set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun getItems(): List<T> = items

    fun setItems(items: List<T>?) {
        this.items = items ?: emptyList()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<T> {
        return holderGenerator.invoke(parent.inflate(layoutIdRes))
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<T>, position: Int) {
        // With one item, position 0 is both first and last, so both flags are true.
        holder.setItem(items[position], clickListener, position == 0, position == items.size - 1)
    }

    abstract class AbstractViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var clickListener: ClickListener<T>? = null
        protected var item: T? = null
        /**
         * Null until the first setItem, so isFirst() and isLast() return null on an unbound
         * holder.
         */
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
            // Runs after the fields are set, so bindItem can read item, clickListener, isFirst()
            // and isLast().
            bindItem(item)
        }

    }

    interface ClickListener<T> {

        fun onClicked(item: T)

    }
}
