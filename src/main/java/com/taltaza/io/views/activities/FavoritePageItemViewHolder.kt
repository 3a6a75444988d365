/*
 * Binds a FavoritePage to a card by showing its title and forwarding taps on the card to
 * clickListener.
 */
package com.taltaza.io.views.activities

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.taltaza.io.R
import com.taltaza.io.adapter.FavoritePageAdapter
import com.taltaza.io.models.FavoritePage

class FavoritePageItemViewHolder(itemView: View) : FavoritePageAdapter.AbstractViewHolder<FavoritePage>(itemView) {

    override fun bindItem(item: FavoritePage) {
        itemView.findViewById<TextView>(R.id.title)?.text = item.title
        // A null clickListener makes the tap a no-op.
        itemView.findViewById<CardView>(R.id.card_view)?.setOnClickListener { clickListener?.onClicked(item) }
    }
}
