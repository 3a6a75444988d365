package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.extensions.inflate

/**
 * A list that grows page by page. While a page loads, a placeholder item at the end is shown with
 * the loader layout; while showSeeMore is set, the item before it (or the last one) is shown with
 * the see-more layout. Both rows are items in the list, so callers remove them before appending.
 */
class GenericAdapterPagination<T>(
        private val createViewHolder: (view: View) -> AbstractViewHolder<T>,
        private val createSeeMoreViewHolder: (view: View) -> AbstractViewHolder<T>,
        private val clickListener: ClickListener<T>?,
        private val itemLayoutID: Int,
        private val loaderLayoutID: Int,
        private val seeMoreLayoutID: Int
) : RecyclerView.Adapter<GenericAdapterPagination.AbstractViewHolder<T>>() {

    private var items: MutableList<T> = ArrayList()

    var isLoading: Boolean = false

    var showSeeMore: Boolean = false

    fun getItems(): MutableList<T> = items

    fun setItems(items: List<T>) {
        this.items = ArrayList(items)
        isLoading = false
        showSeeMore = false
        notifyDataSetChanged()
    }

    fun showLoaderAtTheEnd(loaderItem: T) {
        isLoading = true
        items.add(loaderItem)
        notifyItemInserted(items.size - 1)
    }

    fun showNextPageItems(nextPage: List<T>) {
        isLoading = false
        items.addAll(nextPage)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val lastPosition = items.size - 1
        val seeMorePosition = if (isLoading) lastPosition - 1 else lastPosition
        return when {
            isLoading && position == lastPosition -> VIEW_TYPE_LOADER
            showSeeMore && position == seeMorePosition -> VIEW_TYPE_SEE_MORE
            else -> VIEW_TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<T> {
        return when (viewType) {
            VIEW_TYPE_LOADER -> LoaderViewHolder(parent.inflate(loaderLayoutID))
            VIEW_TYPE_SEE_MORE -> createSeeMoreViewHolder.invoke(parent.inflate(seeMoreLayoutID))
            else -> createViewHolder.invoke(parent.inflate(itemLayoutID))
        }
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<T>, position: Int) {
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

    /**
     * The loader row only shows its layout; the placeholder item is not read.
     */
    private class LoaderViewHolder<T>(itemView: View) : AbstractViewHolder<T>(itemView) {
        override fun bindItem(item: T) {}
    }

    interface ClickListener<T> {

        fun onClicked(item: T)

    }

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_LOADER = 1
        private const val VIEW_TYPE_SEE_MORE = 2
    }
}
