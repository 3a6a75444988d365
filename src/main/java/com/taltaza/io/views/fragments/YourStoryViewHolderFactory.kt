/*
 * Factory function object that produces a YourStoryViewHolder from an inflated view, so the
 * generic adapter can build holders for Story rows.
 */
package com.taltaza.io.views.fragments

import android.view.View

import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.YourStoryViewHolder
import com.taltaza.io.models.Story

internal object YourStoryViewHolderFactory : (View) -> GenericAdapter.AbstractViewHolder<Story> {
    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<Story> =
        YourStoryViewHolder(view)
}
