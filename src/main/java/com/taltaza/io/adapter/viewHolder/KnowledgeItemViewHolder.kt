/*
 * Binds a knowledge-base category tile with its title, an icon for each of five known category
 * types, and a tap that forwards the category to the adapter's clickListener. The category's type
 * decides both the icon and whether the tile is tappable at all.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.InformationCategory

class KnowledgeItemViewHolder(itemView: View) :
    GenericAdapter.AbstractViewHolder<InformationCategory>(itemView) {
    override fun bindItem(item: InformationCategory) {
        itemView.findViewById<TextView>(R.id.viewholder_knowledge_title).text = item.title

        // Types without an icon return early. The title is already set, but the icon is
        // cleared and no click listener is attached.
        val drawable = when (item.type) {
            InformationCategory.Type.Files -> {
                R.drawable.ic_file_manager
            }

            InformationCategory.Type.People -> {
                R.drawable.ic_people
            }

            InformationCategory.Type.Glossary -> {
                R.drawable.ic_glossay
            }

            InformationCategory.Type.Faq -> {
                R.drawable.ic_faq
            }

            InformationCategory.Type.Signings -> {
                R.drawable.ic_signing
            }

            else -> {
                // Both are cleared because a recycled tile may still hold the icon and listener
                // from an earlier bind of a known type.
                itemView.findViewById<ImageView>(R.id.viewholder_knowledge_icon).setImageDrawable(null)
                itemView.setOnClickListener(null)
                return
            }
        }

        itemView.findViewById<ImageView>(R.id.viewholder_knowledge_icon).apply {
            setImageResource(drawable)
        }

        // clickListener is looked up on each tap, so a listener set after binding still receives
        // clicks.
        itemView.setOnClickListener {
            clickListener?.let {
                it.onClicked(item)
            }
        }
    }
}
