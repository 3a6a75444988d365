/*
 * Binds a NewHire into a searchable list row: the full name, an optional first-day date, an add or
 * added label, and a circular profile image loaded through Glide. Tapping the add area passes the
 * bound item to the AddNewHireListener given at construction. The holder never changes the
 * requested flag itself, so the label only switches after the adapter rebinds with updated data.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterSearchable
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.NewHire
import com.taltaza.io.util.GlideUrlWithQueryParameter
import org.joda.time.DateTime
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class AddNewHireViewHolder(
        itemView: View,
        val addNewHire: AddNewHireListener
) : GenericAdapterSearchable.AbstractViewHolder<NewHire>(itemView) {

    interface AddNewHireListener {
        fun onAddNewHire(item: NewHire)
    }

    /**
     * Requests a 48dp square, converted to pixels by getDpiTopx, cropped to a circle; the gray
     * account icon shows while loading and again if the load fails.
     */
    private fun loadProfileImage(itemView: View, item: NewHire) {
        Glide.with(itemView.context).load(
                GlideUrlWithQueryParameter(
                        item.imageUrl
                )
        ).apply(
                RequestOptions().override(
                        getDpiTopx(48),
                        getDpiTopx(48)
                ).circleCrop().placeholder(
                        R.drawable.ic_account_gray
                ).error(
                        R.drawable.ic_account_gray
                )
        ).into(itemView.findViewById<AppCompatImageView>(R.id.newHireImage))
    }

    override fun bindItem(item: NewHire) {

        val context = itemView.context

        itemView.findViewById<TextView>(R.id.newHireName)?.text = item.fullName()

        if (item.userFirstDay != null) {
            itemView.findViewById<TextView>(R.id.newHireFirstDay)?.visibility = View.VISIBLE
            // Converts the timestamp's millis to a local date and formats it day/month/year with
            // two-digit day and month, after the first_day string and a space.
            itemView.findViewById<TextView>(R.id.newHireFirstDay)?.text = context.resources.getString(R.string.first_day) + " " + DateTime(item.userFirstDay!!.time).toLocalDate().toString("dd/MM/yyyy")
        } else {
            // Hiding and clearing here keeps a recycled row from showing the previous item's date.
            itemView.findViewById<TextView>(R.id.newHireFirstDay)?.visibility = View.GONE
            itemView.findViewById<TextView>(R.id.newHireFirstDay)?.text = ""
        }

        // The listener is replaced on every bind, so a recycled view always reports the item it
        // currently shows.
        itemView.findViewById<ConstraintLayout>(R.id.newHireAddArea)?.setOnClickListener {
            addNewHire.onAddNewHire(item)
        }

        // The label reflects only the requested flag on the model.
        if(item.requested) {
            itemView.findViewById<TextView>(R.id.addNewHireText)?.text = context.resources.getString(R.string.added)
        } else {
            itemView.findViewById<TextView>(R.id.addNewHireText)?.text = context.resources.getString(R.string.add)
        }

        loadProfileImage(itemView, item)
    }
}
