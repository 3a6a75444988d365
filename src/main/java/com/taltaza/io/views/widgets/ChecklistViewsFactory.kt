/*
 * Supplies the rows of the checklist home-screen widget's list: each row shows one checklist
 * item's title and checkbox state, and carries that item as a click fill-in. The checklist is read
 * from userPrefs.widgetChecklist in onCreate and again in each onDataSetChanged. It is stored in a
 * companion field that every factory instance shares, and getCount and getViewAt both read that
 * snapshot. A row click merges its fill-in extras into the provider's toggle template.
 */
package com.taltaza.io.views.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import com.taltaza.io.R
import com.taltaza.io.extensions.toValidHTML
import com.taltaza.io.getGraph
import com.taltaza.io.models.ChecklistResponse

class ChecklistViewsFactory(val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

    companion object {
        // Starts as an empty checklist, so getCount reports 0 before onCreate. It becomes null if
        // the stored widget checklist is null, and getCount then also gives 0.
        private var items: ChecklistResponse? = ChecklistResponse("", listOf(), listOf())
    }

    override fun onCreate() {
        items = getGraph(context).userPrefs.widgetChecklist
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = items?.checklists?.size ?: 0

    override fun hasStableIds(): Boolean = true

    override fun getViewAt(position: Int) = RemoteViews(context.packageName, R.layout.listitem_checklistitem).apply {
        val count = items?.checklists?.size
        // Only fill the row when there are items to show
        if (count != null && count != 0) {
            val item = items?.checklists?.get(position)
            setTextViewText(com.taltaza.io.roland.R.id.checklistTitle, item?.title?.toValidHTML())

            val checked = item?.checked == true
            // The flags are rebuilt on every call, so a row that was checked loses its
            // strike-through when it is shown unchecked. A checked row gets ANTI_ALIAS_FLAG or
            // STRIKE_THRU_TEXT_FLAG; an unchecked row gets only ANTI_ALIAS_FLAG.
            var alignFlags = Paint.ANTI_ALIAS_FLAG
            if (checked) {
                setImageViewResource(R.id.checkboxImage, R.drawable.ic_radio_button_active_solid)
                setTextColor(com.taltaza.io.roland.R.id.checklistTitle, ContextCompat.getColor(context, R.color.black30))
                alignFlags = alignFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                setImageViewResource(R.id.checkboxImage, R.drawable.ic_radio_button_passive_solid)
                setTextColor(com.taltaza.io.roland.R.id.checklistTitle, ContextCompat.getColor(context, R.color.black70))
            }
            // setInt makes TextView.setPaintFlags get called by name on the hosted view.
            setInt(com.taltaza.io.roland.R.id.checklistTitle, "setPaintFlags", alignFlags)

            //Set the click intent so that the provider can toggle the item
            val fillInIntent = Intent()
            val extras = Bundle().apply {
                // The key must match the "CHECKLIST_ITEM" extra that
                // TaltazaAppWidgetProvider.onReceive reads when toggling.
                putParcelable("CHECKLIST_ITEM", item)
            }
            fillInIntent.putExtras(extras)
            setOnClickFillInIntent(R.id.widgetChecklistItem, fillInIntent)
        }
    }

    override fun getViewTypeCount(): Int = 1

    override fun onDataSetChanged() {
        items = getGraph(context).userPrefs.widgetChecklist

    }

    override fun getLoadingView(): RemoteViews? = null


    override fun onDestroy() {
    }
}
