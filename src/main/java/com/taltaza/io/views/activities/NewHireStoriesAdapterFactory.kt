/*
 * Supplies GenericAdapter with view holders: each row view it is given is wrapped in a new
 * NewHireStoriesViewHolder.
 */
package com.taltaza.io.views.activities

import android.view.View
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireStoriesViewHolder
import com.taltaza.io.models.NewHireStory

internal object NewHireStoriesAdapterFactory :
    (View) -> GenericAdapter.AbstractViewHolder<NewHireStory> {

    override fun invoke(view: View): GenericAdapter.AbstractViewHolder<NewHireStory> {
        return NewHireStoriesViewHolder(view)
    }
}
