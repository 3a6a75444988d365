/*
 * Shows SubcategoryItem entries in a RecyclerView grouped into chapter-like sections, with a
 * subheader wherever subCategoryId changes between neighbouring items. The sectioned base adapter
 * asks getItemSize and onPlaceSubheaderBetweenItems for the layout, then binds item holders from
 * items and headers from subCats. A header matches the subCategoryId of the item below it against
 * subCats ids and tints its circle with the course theme's primary color on every bind. Headers
 * without a titled subcategory show an uncategorised label or are hidden, depending on
 * showOthersTitle. Each item holder receives its item, the shared click listener and whether it
 * closes its section.
 */
package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.extensions.inflate
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.Info
import com.taltaza.io.models.SubcategoryItem
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.views.widgets.ThemingTextView
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter

class SectionedAdapter<T : SubcategoryItem>(
        private val createViewHolder: (view: View) -> AbstractViewHolder<T>,
        private val clickListener: ClickListener<T>?,
        private val itemLayoutID: Int,
        private val headerLayoutID: Int,
        private val showOthersTitle: Boolean = true
) : SectionedRecyclerViewAdapter<SectionedAdapter.HeaderViewHolder,
        SectionedAdapter.AbstractViewHolder<T>>() {

    /**
     * Must be grouped by subCategoryId; ids 3, 5, 3 produce three sections because only neighbours
     * are compared.
     */
    var items: List<T> = emptyList()

    /**
     * Matched by id to each section's subCategoryId; an id with no entry here is treated as
     * uncategorised.
     */
    var subCats: List<Info.Subcategory> = emptyList()

    override fun getItemSize(): Int = items.size

    override fun onBindItemViewHolder(holder: AbstractViewHolder<T>?, itemPosition: Int) {
        // An item is the last of its section when it ends the list or a subheader follows it
        var lastItem = false
        // Checking the end of the list first keeps onPlaceSubheaderBetweenItems from reading past
        // the last index.
        if (itemPosition == items.size - 1 || onPlaceSubheaderBetweenItems(itemPosition)) {
            lastItem = true
        }
        holder?.setItem(items[itemPosition], clickListener, lastItem)
    }

    override fun onBindSubheaderViewHolder(subheaderHolder: HeaderViewHolder?, nextItemPosition: Int) {
        // The item just below the header decides the section; a missing subcategory reaches
        // setItem as null.
        val subCategory: Info.Subcategory? =
                subCats.find { it.id == items[nextItemPosition].subCategoryId }
        subheaderHolder?.setItem(subCategory)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<T> {
        // The factory picks the concrete holder; viewType plays no part, so all rows share
        // itemLayoutID.
        return createViewHolder.invoke(parent.inflate(itemLayoutID))
    }

    override fun onCreateSubheaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        // showOthersTitle is handed to every header, where it decides how untitled sections look.
        return HeaderViewHolder(parent.inflate(headerLayoutID), showOthersTitle)
    }

    override fun onPlaceSubheaderBetweenItems(position: Int): Boolean {
        // Ids [7, 7, 9] give false at position 0 and true at 1; callers must keep position below
        // items.size - 1.
        return items[position].subCategoryId != items[position + 1].subCategoryId
    }


    abstract class AbstractViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var clickListener: ClickListener<T>? = null
        protected var item: T? = null
        protected var isLast: Boolean? = null

        protected abstract fun bindItem(item: T)

        /**
         * Stores listener, item and isLast before bindItem so the subclass sees current values;
         * rebinding a recycled holder replaces all three.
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
         * Taken once per holder and reused on each bind for the theme lookup and string resources.
         */
        val ctx = itemView.context

        fun setItem(item: Info.Subcategory?) {
            this.item = item
            // If getCourseTheme or getPrimaryColor yields null, R.color.primary is resolved
            // directly, so course is always a color int.
            val course = getCourseTheme(ctx)?.getPrimaryColor(ctx, R.color.primary)
                    ?: ContextCompat.getColor(ctx, R.color.primary)
            // Tint the section circle with the course color
            itemView.findViewById<AppCompatImageView>(R.id.toDoCircle)?.background
                    ?.let { DrawableCompat.wrap(it) }
                    ?.let { DrawableCompat.setTint(it, course) }
            // Drawable alpha runs 0 to 255, so 50 leaves the tinted circle at about 20% opacity.
            itemView.findViewById<AppCompatImageView>(R.id.toDoCircle)?.background?.alpha = 50
            // A titled subcategory shows title, circle and line1 together.
            if (item?.title != null) {
                itemView.findViewById<ThemingTextView>(R.id.titleView).text =
                        item?.title
                itemView.findViewById<ThemingTextView>(R.id.titleView).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.toDoCircle)?.visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.line1)?.visibility = View.VISIBLE
                // The accessibility prefix and the title are joined with no separator, so any
                // spacing has to come from the string resource.
                itemView.contentDescription = itemView.context.getString(R.string.accessibility_chapter_title) + item?.title
            } else {
                // Covers both a null subcategory and one with a null title; either shows the
                // uncategorised label or hides title, circle and line1.
                if (showOthersTitle) {
                    itemView.findViewById<ThemingTextView>(R.id.titleView).text =
                            itemView.context.getString(R.string.information_category_uncategorised)
                    itemView.findViewById<ThemingTextView>(R.id.titleView).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatImageView>(R.id.toDoCircle)?.visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.line1)?.visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ThemingTextView>(R.id.titleView)?.visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(R.id.toDoCircle)?.visibility = View.GONE
                    itemView.findViewById<View>(R.id.line1)?.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Only a single click callback is declared, and the adapter just passes the listener through
     * to item holders.
     */
    interface ClickListener<T> {

        fun onClicked(item: T)

    }
}
