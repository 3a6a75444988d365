/*
 * Shows TypeSearchCat items in a RecyclerView split into sections, with a subheader wherever the
 * type changes between neighbouring items. The sectioned base adapter asks getItemSize and
 * onPlaceSubheaderBetweenItems for the layout, then binds item holders from items and subheader
 * holders from subCats. A subheader finds its subcategory by matching the type of the item below
 * it against subCats ids. Each item holder receives its item, the shared click listener and
 * whether it closes its section.
 */
package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.extensions.inflate
import com.taltaza.io.models.Info
import com.taltaza.io.models.TypeSearchCat
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter

class SearchItemAdapter<T : TypeSearchCat>(
        private val createViewHolder: (view: View) -> AbstractViewHolder<T>,
        private val clickListener: ClickListener<T>?,
        private val itemLayoutID: Int,
        private val headerLayoutID: Int,
        private val showOthersTitle: Boolean = true) : SectionedRecyclerViewAdapter<SearchItemAdapter.HeaderViewHolder, SearchItemAdapter.AbstractViewHolder<T>>() {

    /**
     * Must be grouped by type, because a section starts at every type change; types A, B, A give
     * three sections, not two.
     */
    var items: List<T> = emptyList()

    /**
     * Searched by id against an item's type to title a section; a type with no entry here gets a
     * hidden header.
     */
    var subCats: List<Info.Subcategory> = emptyList()

    override fun getItemSize(): Int = items.size

    override fun onBindItemViewHolder(holder: AbstractViewHolder<T>?, itemPosition: Int) {
        // An item is the last of its section when it ends the list or a subheader follows it
        var lastItem = false
        // The size check short-circuits first, so the last item never reaches
        // onPlaceSubheaderBetweenItems, which reads position + 1.
        if (itemPosition == items.size - 1 || onPlaceSubheaderBetweenItems(itemPosition)) {
            lastItem = true
        }
        holder?.setItem(items[itemPosition], clickListener, lastItem)
    }

    override fun onBindSubheaderViewHolder(subheaderHolder: HeaderViewHolder?, nextItemPosition: Int) {
        // nextItemPosition is the first item under this header, so its type names the section;
        // find returns the first match or null.
        val subCategory: Info.Subcategory? =
                subCats.find { it.id == items[nextItemPosition].type }
        subheaderHolder?.setItem(subCategory)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<T> {
        // viewType is ignored, so every item row uses itemLayoutID and whatever holder subclass
        // the factory builds.
        return createViewHolder.invoke(parent.inflate(itemLayoutID))
    }

    override fun onCreateSubheaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        return HeaderViewHolder(parent.inflate(headerLayoutID), showOthersTitle)
    }

    override fun onPlaceSubheaderBetweenItems(position: Int): Boolean {
        // Types [1, 1, 2] give false at position 0 and true at 1; position must stay below
        // items.size - 1.
        return items[position].type != items[position + 1].type
    }


    abstract class AbstractViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var clickListener: ClickListener<T>? = null
        protected var item: T? = null
        protected var isLast: Boolean? = null

        protected abstract fun bindItem(item: T)

        /**
         * Fields are stored before bindItem runs so the subclass can read them, and a recycled
         * holder has all three overwritten on each bind.
         */
        fun setItem(item: T, clickListener: ClickListener<T>?, isLast: Boolean) {
            this.clickListener = clickListener
            this.item = item
            this.isLast = isLast
            bindItem(item)
        }

    }

    class HeaderViewHolder(itemView: View, private val showOthersTitle: Boolean) :
            RecyclerView.ViewHolder(itemView) {
        private var item: Info.Subcategory? = null

        /**
         * A null subcategory or a null title hides both the title and line1; otherwise the title
         * is shown and also used as the content description.
         */
        fun setItem(item: Info.Subcategory?) {
            this.item = item
            if (item?.title != null) {
                itemView.findViewById<TextView>(R.id.titleView).text =
                        item?.title
                itemView.findViewById<TextView>(R.id.titleView)?.visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.line1)?.visibility = View.VISIBLE
                itemView.contentDescription = item?.title
            } else {
                itemView.findViewById<TextView>(R.id.titleView)?.visibility = View.GONE
                itemView.findViewById<View>(R.id.line1)?.visibility = View.GONE
            }
        }

    }

    /**
     * The adapter only passes this to item holders, which decide when each method is called.
     */
    interface ClickListener<T> {

        fun onClicked(item: T)

        fun onClickedSeeMore(item: T, show: Boolean)
    }
}
