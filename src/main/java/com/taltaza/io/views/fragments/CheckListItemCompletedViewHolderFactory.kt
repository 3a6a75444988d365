/*
 * Supplies a function object that wraps an inflated row view in a
 * CheckListItemCompletedViewHolder, typed as the sectioned adapter's holder for CheckListItem
 * rows.
 */
package com.taltaza.io.views.fragments

import android.view.View

import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.adapter.viewHolder.CheckListItemCompletedViewHolder
import com.taltaza.io.models.CheckListItem

internal object CheckListItemCompletedViewHolderFactory : (View) -> SectionedAdapter.AbstractViewHolder<CheckListItem> {
    override fun invoke(view: View): SectionedAdapter.AbstractViewHolder<CheckListItem> =
            CheckListItemCompletedViewHolder(view)
}
