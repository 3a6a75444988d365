/*
 * Shows favorite pages in a sectioned RecyclerView and inserts a chapter header wherever
 * consecutive items change chapterId. Callers fill items and subCats, and each header takes its
 * title from the subCats entry with the same chapterId. Item rows come from the supplied factory
 * and layout and receive the click listener plus an isLast flag that marks the final row of each
 * chapter.
 */
package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.extensions.inflate
import com.taltaza.io.models.FavoritePage
import com.taltaza.io.models.FavoriteResponse
import com.taltaza.io.views.widgets.ThemingTextView
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter

class FavoritePageAdapter(private val createViewHolder : ((View) -> AbstractViewHolder<FavoritePage>),
                          private val clickListener : ClickListener<FavoritePage>?,
                          private val itemLayoutID : Int) :
    SectionedRecyclerViewAdapter<FavoritePageAdapter.HeaderViewHolder, FavoritePageAdapter.AbstractViewHolder<FavoritePage>>
    () {

    override fun getItemSize() = items.size

    /**
     * Must be grouped by chapterId, since a header is placed only where neighbours differ.
     * Assigning it does not notify the adapter by itself.
     */
    var items : List<FavoritePage> = listOf()

    var subCats : List<FavoriteResponse> = listOf()

    /**
     * Looks up the chapter of the item that follows the header, and with no matching subCats entry
     * the title is set to null.
     */
    override fun onBindSubheaderViewHolder(subheaderHolder : HeaderViewHolder?, nextItemPosition : Int) {
        val subCategory = subCats.firstOrNull { it.chapterId == items[nextItemPosition].chapterId }
        subheaderHolder?.setItem(subCategory)
    }

    /**
     * Reads position + 1, so it is only valid when a next item exists.
     */
    override fun onPlaceSubheaderBetweenItems(position : Int) =
        items[position].chapterId != items[position + 1].chapterId

    override fun onCreateSubheaderViewHolder(parent : ViewGroup, viewType : Int) = HeaderViewHolder(
        parent.inflate(R.layout.viewholder_category))

    override fun onBindItemViewHolder(holder : AbstractViewHolder<FavoritePage>?, itemPosition : Int) {
        // The size check runs first and short-circuits, so the last item never reaches the
        // position + 1 lookup. With chapterIds [1, 1, 2], index 0 gets false, index 1 gets true
        // because the chapter changes, and index 2 gets true because it ends the list.
        val isLast = (itemPosition == items.size - 1) || onPlaceSubheaderBetweenItems(itemPosition)
        holder?.setItem(items[itemPosition], clickListener, isLast)
    }

    override fun onCreateItemViewHolder(parent : ViewGroup, viewType : Int) =
        createViewHolder(parent.inflate(itemLayoutID))

    interface ClickListener<in T> {
        fun onClicked(item : T)
    }

    abstract class AbstractViewHolder<T>(itemView : View) : RecyclerView.ViewHolder(itemView) {
        protected var item : T? = null
        protected var clickListener : ClickListener<T>? = null
        protected var isLast : Boolean? = null

        protected abstract fun bindItem(item : T)

        /**
         * Stores the listener, item and isLast before calling bindItem, so subclasses can read
         * them while binding.
         */
        fun setItem(item : T, clickListener : ClickListener<T>?, isLast: Boolean) {
            this.clickListener = clickListener
            this.item = item
            this.isLast = isLast
            bindItem(item)
        }
    }

    class HeaderViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        private var item : FavoriteResponse? = null

        fun setItem(item : FavoriteResponse?) {
            this.item = item
            // Visibility is set on every bind, so a recycled header is shown whatever state it was
            // left in.
            itemView.findViewById<ThemingTextView>(R.id.titleView).text = item?.chapterTitle
            itemView.findViewById<ThemingTextView>(R.id.titleView).visibility = View.VISIBLE
        }
    }
}
