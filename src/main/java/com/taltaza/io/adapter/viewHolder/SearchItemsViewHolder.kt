/*
 * Binds one search result row by showing its HTML name, choosing an icon and sending taps to the
 * adapter's click listener. The icon is chosen in a fixed order: the checked state first, then a
 * remote image loaded through Glide, then a fixed drawable picked by the numeric type code. On the
 * last row of an item marked isSeeMore, a see-more label appears. isSeeMore sets its wording from
 * per-type user preferences, and a tap reads that wording back to decide the flag it sends.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.load.engine.GlideException

import com.taltaza.io.R
import com.taltaza.io.adapter.SearchItemAdapter
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.getGraph
import com.taltaza.io.models.SearchItems
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.widgets.LottieView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.target.Target

import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide

class SearchItemsViewHolder(itemView: View) :
    SearchItemAdapter.AbstractViewHolder<SearchItems>(itemView) {
    override fun bindItem(item: SearchItems) {
        val ctx = itemView.context
        // Lazy, so the graph lookup runs only when the see-more branch passes userPrefs on. Other
        // rows never resolve it. It is null when getGraph returns null.
        val userPrefs by lazy {
            getGraph(ctx)?.userPrefs
        }
        // The label needs both isLast being true and item.isSeeMore. Every bind sets its
        // visibility either way, so a view bound earlier to a see-more row doesn't keep the label.
        if (isLast == true && item.isSeeMore) {
            isSeeMore(item, userPrefs, ctx)
            itemView.findViewById<TextView>(R.id.seeMoreText)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.seeMoreText)?.visibility = View.GONE
        }
        // A null name makes the !! throw. A non-null name is rendered as HTML rather than plain
        // text.
        itemView.findViewById<HtmlTextView>(R.id.searchName)?.setHtmlText(item.name!!)
        // Cancels any Glide request still tied to this ImageView, so an image from an earlier bind
        // can't land on top of the icon chosen below.
        itemView.findViewById<ImageView>(R.id.imageUrl)?.let {
            Glide.with(ctx.applicationContext).clear(it)
        }
        // Checked wins over everything else. For example, a checked item with an imageUrl shows
        // the active radio icon and starts no network load.
        if (item.checked == true) {
            itemView.findViewById<ImageView>(R.id.imageUrl)
                ?.setImageResource(R.drawable.ic_radio_button_active_solid)
        } else {
            when {
                // Branch order matters: an imageUrl beats the type code, so a type 6 item with an
                // imageUrl loads the remote image rather than ic_person_grey.
                item.imageUrl != null -> {
                    Glide.with(ctx.applicationContext)
                        .load(GlideUrlWithQueryParameter(item.imageUrl))
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                p0: GlideException?,
                                p1: Any?,
                                p2: Target<Drawable>?,
                                p3: Boolean,
                            ): Boolean {
                                // Returning true marks the failure as handled, so Glide skips the
                                // target's own failure handling. The placeholder set below stays,
                                // and the loader view is not hidden.
                                return true
                            }

                            override fun onResourceReady(
                                p0: Drawable?,
                                p1: Any?,
                                p2: Target<Drawable>?,
                                p3: DataSource?,
                                p4: Boolean,
                            ): Boolean {
                                // The loader is hidden only on success.
                                itemView.findViewById<LottieView>(R.id.loaderChapterImage)?.visibility =
                                    View.GONE
                                // False lets Glide go on to put the drawable into the ImageView.
                                return false
                            }
                        })
                        .apply(
                            RequestOptions()
                                .error(R.drawable.placeholder)
                                .placeholder(R.drawable.placeholder),
                        )
                        .into(itemView.findViewById<ImageView>(R.id.imageUrl))
                }
                // Only codes 6, 5, 2 and 3 have their own icon. Codes 0, 1 and 4, and any unknown
                // code, fall through to the placeholder.
                item.type == 6L -> {
                    itemView.findViewById<ImageView>(R.id.imageUrl)
                        ?.setImageResource(R.drawable.ic_person_grey)
                }

                item.type == 5L -> {
                    itemView.findViewById<ImageView>(R.id.imageUrl)
                        ?.setImageResource(R.drawable.ic_radio_button_passive_solid)
                }
                item.type == 2L -> {
                    itemView.findViewById<ImageView>(R.id.imageUrl)
                        ?.setImageResource(R.drawable.ic_glossary)
                }
                item.type == 3L -> {
                    itemView.findViewById<ImageView>(R.id.imageUrl)
                        ?.setImageResource(R.drawable.ic_faq_lite)
                }
                else -> {
                    itemView.findViewById<ImageView>(R.id.imageUrl)
                        ?.setImageResource(R.drawable.placeholder)
                }
            }
        }
        // The whole card reports the item. If clickListener is null, the tap does nothing.
        itemView.findViewById<CardView>(R.id.checklistItemView)?.setOnClickListener {
            clickListener?.onClicked(item)
        }
        itemView.findViewById<TextView>(R.id.seeMoreText)?.setOnClickListener {
            // The flag comes from the label's current wording: "see more" text gives true and "see
            // less" gives false. It therefore mirrors the preference read by isSeeMore during this
            // bind.
            val isSeeMore =
                itemView.findViewById<TextView>(R.id.seeMoreText)?.text?.equals(
                    ctx.resources.getString(
                        R.string.see_more,
                    ),
                )!!
            clickListener?.onClickedSeeMore(item, isSeeMore)
        }
    }

    // Type codes: 0 pages, 1 stories, 2 glossaries, 3 faqs, 4 chapters, 5 checklists, 6 people
    private fun isSeeMore(item: SearchItems, userPrefs: UserPrefsInterface?, ctx: Context) {
        // Each code reads its own preference. True means the section is already expanded, so the
        // label offers see_less; false offers see_more. Codes outside 0–6 leave the text as it
        // was. A null userPrefs makes the !! throw.
        when (item.type) {
            0L -> {
                if (userPrefs?.seeMorePages!!) {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_less,
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_more,
                        )
                }
            }
            1L -> {
                if (userPrefs?.seeMoreStories!!) {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_less,
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_more,
                        )
                }
            }
            2L -> {
                if (userPrefs?.seeMoreGlossaries!!) {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_less,
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_more,
                        )
                }
            }
            3L -> {
                if (userPrefs?.seeMoreFaqs!!) {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_less,
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_more,
                        )
                }
            }
            4L -> {
                if (userPrefs?.seeMoreChapters!!) {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_less,
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_more,
                        )
                }
            }
            5L -> {
                if (userPrefs?.seeMoreCheckLists!!) {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_less,
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_more,
                        )
                }
            }
            6L -> {
                if (userPrefs?.seeMorePeople!!) {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_less,
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.seeMoreText)?.text =
                        ctx.resources.getString(
                            R.string.see_more,
                        )
                }
            }
        }
    }
}
