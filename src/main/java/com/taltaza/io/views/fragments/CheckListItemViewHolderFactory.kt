/*
 * Maps an inflated view to a CheckListItemViewHolder and exposes it as a (View) -> holder function
 * that the sectioned adapter can call for each checklist row.
 */
package com.taltaza.io.views.fragments

import android.view.View

import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.adapter.viewHolder.CheckListItemViewHolder
import com.taltaza.io.models.CheckListItem

internal object CheckListItemViewHolderFactory : (View) -> SectionedAdapter.AbstractViewHolder<CheckListItem> {
    override fun invoke(view: View): SectionedAdapter.AbstractViewHolder<CheckListItem> =
            CheckListItemViewHolder(view)
}
