/*
 * Function object that builds a FollowerViewHolder from an inflated view, so the generic adapter
 * can create holders for User rows.
 */
package com.taltaza.io.views.fragments

import android.view.View

import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.FollowerViewHolder
import com.taltaza.io.models.User

internal object FollowerViewHolderFactory : (View) -> GenericAdapter.AbstractViewHolder<User> {
    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<User> =
            FollowerViewHolder(view)
}
