/*
 * Shows Searchable items and narrows them with a local substring search. originalList holds the
 * full set and items holds the rows shown. search rebuilds items from originalList, refreshes the
 * list, then calls the completion handler and last the dataset listener with the query. Assigning
 * items or originalList by itself does not refresh the list.
 */
package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.extensions.inflate

/**
 * Shows items and filters them locally: search keeps the entries of originalList whose search
 * criteria contain the query, so originalList must be set alongside items.
 */
class GenericAdapterSearchable<T : GenericAdapterSearchable.Searchable>(
        private val createViewHolder: (view: View) -> AbstractViewHolder<T>,
        private val clickListener: ClickListener<T>? = null,
        private val layout: Int,
        items: List<T>? = null,
        private val datasetChangeListener: DatasetChangeListener<T>? = null
) : RecyclerView.Adapter<GenericAdapterSearchable.AbstractViewHolder<T>>() {

    /**
     * The Java accessor names are changed because getItems(), setItems() and setOriginalList()
     * below already take the default ones.
     */
    var items: List<T> = items ?: emptyList()
        @JvmName("items") get
        @JvmName("assignItems") set

    /**
     * Starts from the same constructor list as items, so a search before setOriginalList filters
     * that list.
     */
    var originalList: List<T> = items ?: emptyList()
        @JvmName("originalList") get
        @JvmName("assignOriginalList") set

    fun getItems(): List<T> = items

    fun setItems(items: List<T>) {
        this.items = items
    }

    fun setOriginalList(originalList: List<T>) {
        this.originalList = originalList
    }

    /**
     * The query is compared as given with the lower-cased search criteria, so callers pass it in
     * lower case. An empty query restores the whole original list.
     */
    fun search(query: String, completionHandler: () -> Unit) {
        items = if (query.isEmpty()) {
            originalList
        } else {
            // A substring test: the query "an" keeps "Anna" and "Dan", whose lowered criteria
            // "anna" and "dan" both contain it, and drops "Bob".
            originalList.filter { it.getSearchCriteria().toLowerCase().contains(query) }
        }
        // Runs for every search, the empty query included, before completionHandler and the
        // dataset listener.
        notifyDataSetChanged()
        completionHandler()
        datasetChangeListener?.onDatasetChanged(query)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<T> {
        return createViewHolder.invoke(parent.inflate(layout))
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<T>, position: Int) {
        // isLast refers to the end of the filtered items, not of originalList.
        holder.setItem(items[position], clickListener, position == items.size - 1)
    }

    abstract class AbstractViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var clickListener: ClickListener<T>? = null
        protected var item: T? = null
        protected var isLast: Boolean? = null

        protected abstract fun bindItem(item: T)

        fun setItem(item: T, clickListener: ClickListener<T>?, isLast: Boolean) {
            this.clickListener = clickListener
            this.item = item
            this.isLast = isLast
            bindItem(item)
        }

    }

    interface Searchable {

        fun getSearchCriteria(): String

    }

    interface DatasetChangeListener<T> {

        fun onDatasetChanged(queryString: String)

    }

    interface ClickListener<T> {

        fun onClicked(item: T)

    }
}
