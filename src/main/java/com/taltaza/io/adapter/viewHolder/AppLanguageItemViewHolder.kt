/*
 * Binds one app language into a list row showing its name and upper-cased code, a check icon for
 * the selected language, and a divider that is hidden on the last row. Tapping the row opens a
 * confirmation dialog. Accepting saves the code through userPrefs, and the save's completion
 * callback then restarts the process into StartActivity so the new language takes effect.
 * Cancelling only closes the dialog.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.getGraph
import com.taltaza.io.models.AppLanguageTaltaza
import com.taltaza.io.views.activities.StartActivity
import com.jakewharton.processphoenix.ProcessPhoenix

class AppLanguageItemViewHolder(view: View) : GenericAdapter.AbstractViewHolder<AppLanguageTaltaza>(view) {

    /**
     * Resolved from the app graph on first use, which is the first accepted change.
     */
    val userPrefs: UserPrefsInterface by lazy {
        getGraph(itemView.context).userPrefs
    }

    override fun bindItem(item: AppLanguageTaltaza) {

        // show or hide the underline (depending on if it is the last item)
        itemView.findViewById<View>(R.id.languageViewHolderUnderline).visibility = if (this.isLast() == true) View.GONE else View.VISIBLE
        // For example, name "Deutsch" with code "de" shows "Deutsch (DE)".
        itemView.findViewById<TextView>(R.id.languageViewHolderContent).text = "${item.name} (${item.code.toUpperCase()})"

        this.itemView.setOnClickListener {

            val builder = androidx.appcompat.app.AlertDialog.Builder(this.itemView.context)
            builder.setMessage(this.itemView.context.getString(R.string.app_language_change_message))
            builder.setPositiveButton(this.itemView.context.getString(R.string.button_accept_text)) { dialog: DialogInterface, _:Int ->

                // wait for completion of saving the changed language and then restart application in order to apply the change
                this.userPrefs.setAppLanguage(item.code, {
                    val intent = Intent(this.itemView.context, StartActivity()::class.java)
                    // ProcessPhoenix ends the current process and starts the intent in a fresh
                    // one, so nothing after this runs in the old process.
                    com.jakewharton.processphoenix.ProcessPhoenix.triggerRebirth(this.itemView.context, intent)
                })

            }

            builder.setNegativeButton(this.itemView.context.getString(R.string.button_cancel_text)) { _: DialogInterface, _:Int ->
            }
            builder.create().show()

        }

        // check or uncheck the language (depending on the given 'selected' flag)
        if (item.selected) {
            itemView.findViewById<ImageView>(R.id.languageViewHolderCheckIcon).visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the icon's space, so the row layout does not shift between selected
            // and unselected languages.
            itemView.findViewById<ImageView>(R.id.languageViewHolderCheckIcon).visibility = View.INVISIBLE
        }

    }
}
