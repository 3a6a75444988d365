/*
 * Turns an inflated view into a GroupItemViewHolder, typed as the generic adapter's holder, so the
 * adapter can use it as the factory for GroupItem rows.
 */
package com.taltaza.io.views.fragments

import android.view.View

import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.GroupItemViewHolder
import com.taltaza.io.models.GroupItem

internal object GroupItemViewHolderFactory : (View) -> GenericAdapter.AbstractViewHolder<GroupItem> {
    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<GroupItem> =
            GroupItemViewHolder(view)
}
