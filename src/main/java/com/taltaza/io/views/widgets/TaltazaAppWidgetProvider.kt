/*
 * Drives the checklist home-screen widget. It builds the widget's RemoteViews with three parts: a
 * list backed by WidgetService, a root click that opens MainActivity with the CHECKLIST_REFRESH
 * extra, and a broadcast template that sends CHECKLIST_TOGGLE back to this provider. A row tap
 * arrives in onReceive carrying that row's CHECKLIST_ITEM extra, which goes to userPrefs and, when
 * a course id is stored, to checkListService to toggle it. Each handled broadcast then pushes a
 * rebuilt layout to all of this provider's widget ids and tells their lists to reload.
 */
package com.taltaza.io.views.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.taltaza.io.R
import com.taltaza.io.extensions.logAnalyticsEvent
import com.taltaza.io.extensions.toValidHTML
import com.taltaza.io.getGraph
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.services.WidgetService
import com.taltaza.io.views.activities.MainActivity

/**
 * Implementation of App Widget functionality.
 */
class TaltazaAppWidgetProvider : AppWidgetProvider() {

    companion object {
        @JvmField
        val CHECKLIST_TOGGLE = "checklistToggle"
        val CHECKLIST_REFRESH = "checklistRefresh"
    }

    /**
     * The title falls back to the onboarding string when it is null or empty. widgetEmpty is
     * visible only when a checklist is stored and its list is non-null and empty; a null checklist
     * or a null list hides it.
     */
    private fun setTitleAndEmptyText(context: Context, widget: RemoteViews) {
        val title = getGraph(context).userPrefs.widgetChecklist?.title
        widget.setTextViewText(
            R.id.widgetTitle,
            if (title.isNullOrEmpty()) {
                context.getString(R.string.widget_onboarding_checklist)
            } else {
                title.toValidHTML()
            }
        )

        val c = getGraph(context).userPrefs.widgetChecklist
        if (c != null && c.checklists?.isEmpty() == true) {
            widget.setViewVisibility(R.id.widgetEmpty, android.view.View.VISIBLE)
        } else {
            widget.setViewVisibility(R.id.widgetEmpty, android.view.View.INVISIBLE)
        }

        widget.setRemoteAdapter(R.id.widgetItems, Intent(context, WidgetService::class.java))
    }

    private fun updateWidgetListView(context: Context) = RemoteViews(
        context.packageName,
        R.layout.widget_checklist
    ).apply {
        setRemoteAdapter(
            R.id.widgetItems,
            Intent(context, WidgetService::class.java)
        )

        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra(CHECKLIST_REFRESH, true)
        // The activity pending intent is created immutable from API 23 on.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, 0, intent, 0)
        }

        setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)

        val template = Intent(context, TaltazaAppWidgetProvider::class.java)
        template.action = CHECKLIST_TOGGLE
        // The template is mutable on API 31 and up so that each row's fill-in extras can be merged
        // into it.
        val togglePendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(context, 0, template, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, template, 0)
        }
        setPendingIntentTemplate(R.id.widgetItems, togglePendingIntent)

        setTitleAndEmptyText(context, this)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        context?.let { ctx -> ctx.logAnalyticsEvent("delete_checklist_widget") }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        context?.let { ctx -> ctx.logAnalyticsEvent("installed_checklist_widget") }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val mgr = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, TaltazaAppWidgetProvider::class.java)
        val appWidgetIds = mgr.getAppWidgetIds(thisWidget)

        // The layout is built before the action check, so every broadcast that gets past the
        // toggle check ends in a full update of all ids.
        val clw = updateWidgetListView(context)
        if (intent.action == CHECKLIST_TOGGLE) {
            // A toggle without an item is ignored entirely
            val checklistItem = intent.getParcelableExtra<CheckListItem>("CHECKLIST_ITEM") ?: return

            val graph = getGraph(context)
            // The item's id and null go to userPrefs first. The remote toggle runs only when the
            // stored course has an id, and its callback logs the analytics event.
            graph.userPrefs.setWidgetChecklistItem(
                checklistItem.id,
                null
            )

            getGraph(context).userPrefs.course?.id?.let { courseId ->
                graph.checkListService.toggleCheckListItem(
                    courseId,
                    checklistItem
                ) {
                    context.logAnalyticsEvent("toggle_widget_checklist_item")
                }
            }
        }

        //Trigger listview item refresh
        mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetItems)

        mgr.updateAppWidget(appWidgetIds, clw)

        // super dispatches the standard widget actions, such as update, enable and delete, to the
        // overrides in this class.
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val N = appWidgetIds.size
        if (N > 0) {
            // There may be multiple widgets active, so update all of them
            for (i in 0 until N) {
                // Each widget id gets its own freshly built RemoteViews, and its list is told to
                // reload before the layout is pushed.
                val clw = updateWidgetListView(context)

                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widgetItems)
                appWidgetManager.updateAppWidget(appWidgetIds[i], clw)
            }
        }

        super.onUpdate(
            context, appWidgetManager,
            appWidgetIds
        )
    }
}
