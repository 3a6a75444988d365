/*
 * Binds rows of an information category screen. The outer holder shows an info item's title and,
 * for a Files category, a file type icon picked from the extension at the end of the title. The
 * nested holder shows a person with name order from their sort setting, an optional job title and
 * a cropped avatar. Both forward a tap to the adapter's clickListener with the bound item. The
 * category is fixed per holder at construction, so a holder built for any other category type
 * never changes its icon visibility.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.User
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.isLanguageLTR
import com.taltaza.io.views.widgets.ThemingTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import java.util.Locale

class InformationCategoryViewHolder(itemView: View, val type: InformationCategory?) :
    SectionedAdapter.AbstractViewHolder<Info.InfoItem>(itemView) {
    override fun bindItem(item: Info.InfoItem) {
        itemView.findViewById<ThemingTextView>(R.id.viewholder_information_category_title)
            .setHtmlText(item.title)
        // With movementMethod set to null after the HTML text, the title view does no link
        // navigation or scrolling of its own.
        itemView.findViewById<ThemingTextView>(R.id.viewholder_information_category_title)
            .movementMethod = null

        // Only Files categories make both icons visible; for other types their visibility stays as
        // the layout defines it.
        if (type?.type == InformationCategory.Type.Files) {
            itemView
                .findViewById<ImageView>(R.id.iconFileTypeViewholderInformationDetail)
                .visibility = View.VISIBLE
            itemView
                .findViewById<ImageView>(R.id.iconDownloadViewholderInformationDetail)
                .visibility = View.VISIBLE
            itemView
                .findViewById<ImageView>(R.id.iconFileTypeViewholderInformationDetail)
                .setImageResource(
                    getIcon(item.title)
                )
        }

        itemView.setOnClickListener {
            clickListener?.let {
                it.onClicked(item)
            }
        }
    }

    /**
     * Takes the text after the last dot and lowercases it with the default locale. For example
     * "Report.PDF" gives "pdf" and ic_file_pdf, while "Handbook" has no dot, so the whole string
     * "handbook" is the extension and falls to the unknown icon.
     */
    fun getIcon(fileLocation: String?): Int {
        val fileExtension: String? = fileLocation?.substringAfterLast(".")
        if (fileExtension != null) {
            return when (fileExtension.lowercase(Locale.getDefault())) {
                "tiff", "png", "bmp", "jpeg", "jpg", "gif" -> {
                    R.drawable.ic_file_image
                }

                "mng", "avi", "qt", "mpeg", "mp4", "mov", "wmv" -> {
                    R.drawable.ic_file_video
                }

                "doc", "docx" -> {
                    R.drawable.ic_file_word
                }

                "pdf" -> {
                    R.drawable.ic_file_pdf
                }


                "xls", "xlsx" -> {
                    R.drawable.ic_file_excel
                }

                "rtf", "txt", "csv" -> {
                    R.drawable.ic_file_note_text
                }

                else -> R.drawable.ic_file_unkown
            }
        }

        // Reached only for a null title.
        return R.drawable.ic_file_unkown
    }

    class InformationCategoryPeopleViewHolder(itemView: View) :
        SectionedAdapter.AbstractViewHolder<User>(itemView) {
        override fun bindItem(item: User) {
            val firstName: String = item.firstName
            val lastName: String = item.lastName
            // Expected values are "last_name", "first_name" or null.
            val sortByLastName = item.sortByFirstNameOrLastName

            // Direction is only ever set to left-to-right here, when isLanguageLTR accepts a
            // Locale built from the first name; otherwise layoutDirection is left as it was.
            if (isLanguageLTR(Locale(firstName))
            ) itemView.layoutDirection = View.LAYOUT_DIRECTION_LTR

            // With first name A and last name B, "last_name" or null gives "B, A" and "first_name"
            // gives "A B"; any other value leaves the text from the previous binding.
            when (sortByLastName) {
                "last_name", null -> {
                    itemView.findViewById<TextView>(R.id.personName)?.apply {
                        text = "$lastName, $firstName"
                    }
                }

                "first_name" -> {
                    itemView.findViewById<TextView>(R.id.personName)?.apply {
                        text = "$firstName $lastName"
                    }
                }
            }

            // A null or empty job title hides the position line; otherwise it is filled and shown
            // again, since a recycled row may have hidden it.
            if (item.jobTitle.isNullOrEmpty()) {
                itemView.findViewById<AppCompatTextView>(R.id.personPosition)?.apply {
                    visibility = View.GONE
                }
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.personPosition)?.apply {
                    text = item.jobTitle
                    visibility = View.VISIBLE
                }
            }

            itemView.findViewById<AppCompatImageView>(R.id.personImage)?.apply {
                visibility = View.VISIBLE
            }
            itemView.findViewById<AppCompatImageView>(R.id.personImage)?.apply {
                // Loads the avatar at 48 by 48 dp with center crop, showing the grey person icon
                // both while loading and when the load fails, and cross-fades the result in.
                Glide.with(itemView.context)
                    .load(GlideUrlWithQueryParameter(item.imageUrl))
                    .apply(
                        RequestOptions().override(
                            48.getDpiTopx(),
                            48.getDpiTopx()
                        ).centerCrop()
                            .placeholder(R.drawable.ic_person_grey).error(
                                R.drawable.ic_person_grey
                            )
                    )
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(this)
            }

            // clickListener is read at tap time, so taps do nothing while it is null.
            itemView.setOnClickListener {
                clickListener?.let {
                    it.onClicked(item)
                }
            }
        }
    }
}
