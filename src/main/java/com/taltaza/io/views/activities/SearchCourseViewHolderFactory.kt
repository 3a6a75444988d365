/*
 * Singleton function that builds a SearchItemsViewHolder for each item view, for places where a
 * SearchItemAdapter needs a holder factory.
 */
package com.taltaza.io.views.activities

import android.view.View

import com.taltaza.io.adapter.SearchItemAdapter
import com.taltaza.io.adapter.viewHolder.SearchItemsViewHolder
import com.taltaza.io.models.SearchItems

internal object SearchCourseViewHolderFactory :
    Function1<View, SearchItemAdapter.AbstractViewHolder<SearchItems>> {
    override fun invoke(view: View): SearchItemAdapter.AbstractViewHolder<SearchItems> =
        SearchItemsViewHolder(view)
}
