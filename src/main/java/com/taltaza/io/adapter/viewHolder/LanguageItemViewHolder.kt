/*
 * Binds a language choice row showing the language name with its upper-cased code, a flag image, a
 * divider hidden on the last row, and a check mark. userPrefs is fetched lazily from the app graph
 * through the item view's context on first use, then reused for every later bind of this holder.
 * The stored course's selected language decides whether the default language also gets the check.
 * A tap on the root layout forwards the language to the adapter's clickListener.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.getGraph
import com.taltaza.io.models.LanguageTaltaza
import com.taltaza.io.util.GlideUrlWithQueryParameter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import java.util.Locale

class LanguageItemViewHolder(itemView: View) :
    GenericAdapter.AbstractViewHolder<LanguageTaltaza>(itemView) {
    val userPrefs: UserPrefsInterface by lazy {
        itemView.context.getGraph().userPrefs
    }

    override fun bindItem(item: LanguageTaltaza) {
        val course = userPrefs.course
        // True only when a course exists, it has a selected language, and that language's selected
        // flag is true.
        val previousSelectedLanguage =
            (course != null && course.selectedLanguage != null && course.selectedLanguage?.selected == true)

        itemView.findViewById<View>(R.id.languageViewHolderUnderline).apply {
            visibility = if (isLast() == true) View.GONE else View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.languageViewHolderContent).apply {
            // For example title "English" with code "en" gives "English (EN)", and a null code
            // gives just "English".
            text = item.title + (item.code?.let { " (${it.uppercase(Locale.getDefault())})" } ?: "")
        }

        // The flag is sized to 20 by 13 dp, with the placeholder image shown while loading and on
        // failure.
        Glide.with(itemView.context)
            .load(GlideUrlWithQueryParameter(item.flag))
            .apply(
                RequestOptions().override(
                    20.getDpiTopx(),
                    13.getDpiTopx()
                )
                    .placeholder(R.drawable.placeholder_image).error(R.drawable.placeholder_image)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.findViewById<AppCompatImageView>(R.id.iconLanguageFlag))


        // Without a chosen language, the default language is marked as selected
        itemView.findViewById<ImageView>(R.id.languageViewHolderCheckIcon).apply {
            // For example, an unselected default language shows the check only when no course
            // language is marked selected. INVISIBLE rather than GONE keeps the icon's space
            // reserved on unchecked rows.
            visibility = if ((item.selected || (previousSelectedLanguage.not() && item.default))) {
                View.VISIBLE
            } else {
                View.INVISIBLE;
            }
        }

        // The listener sits on the root layout, so a tap anywhere on the row counts.
        itemView.findViewById<ConstraintLayout>(R.id.languageViewHolderRoot).setOnClickListener {
            clickListener?.let {
                clickListener!!.onClicked(item)
            }
        }
    }
}
