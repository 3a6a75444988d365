package com.taltaza.io.services

import android.content.Intent
import android.widget.RemoteViewsService
import com.taltaza.io.views.widgets.ChecklistViewsFactory

/**
 * Hands the checklist widget's list the factory that builds one row per checklist item.
 */
class WidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ChecklistViewsFactory(applicationContext, intent)
    }
}
