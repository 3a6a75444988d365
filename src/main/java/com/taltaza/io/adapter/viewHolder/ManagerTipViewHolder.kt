/*
 * Binds a list row that is either a tip card or a category header, depending on whether the item
 * is a ManagerTip. A tip shows its title and image in a card and reports taps to clickListener.
 * Any other ManagerTipItem hides the card and shows only its title as a header.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.ScrollTransformImageView
import com.taltaza.io.models.ManagerTip
import com.taltaza.io.models.ManagerTipItem
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.VerticalParallaxTransformer
import com.taltaza.io.views.widgets.ThemingTextViewLight

import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class ManagerTipViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<ManagerTipItem>(itemView) {
    override fun bindItem(item: ManagerTipItem) {
        if (item is ManagerTip) {
            itemView.findViewById<CardView?>(R.id.checklistItemView)?.visibility = View.VISIBLE
            itemView.findViewById<TextView?>(R.id.categoryTitle)?.visibility = View.GONE
            itemView.findViewById<ThemingTextViewLight?>(R.id.tipTitle)?.text = item.title
            // The parallax transformer is set on each bind, before the image is loaded into the
            // same view.
            itemView.findViewById<ScrollTransformImageView?>(R.id.tipImage)?.setViewTransformer(VerticalParallaxTransformer())
            item.imageUrl?.let {
                // Images are decoded at most 640 by 480 and scaled to fit inside, and only the
                // source data is disk cached. The placeholder covers both loading and errors.
                Glide.with(itemView.context)
                        .load(GlideUrlWithQueryParameter(it))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                                .override(640, 480)
                                .centerInside()
                                .placeholder(R.drawable.placeholder_image)
                                .error(R.drawable.placeholder_image))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemView.findViewById<ScrollTransformImageView?>(R.id.tipImage))
            }
            itemView.setOnClickListener {
                clickListener?.onClicked(item)
            }
        } else {
            // Only the tip branch above sets a click listener.
            itemView.findViewById<CardView?>(R.id.checklistItemView)?.visibility = View.GONE
            itemView.findViewById<TextView?>(R.id.categoryTitle)?.text = item.title
            itemView.findViewById<TextView?>(R.id.categoryTitle)?.visibility = View.VISIBLE
        }
    }
}
