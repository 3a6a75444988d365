package com.taltaza.io.extensions

import android.content.Context
import com.taltaza.io.getGraph

/**
 * Short form of analyticsService.logAnalyticsEvent(context, event) with no extra parameters.
 */
fun Context.logAnalyticsEvent(event: String) {
    getGraph(this).analyticsService.logAnalyticsEvent(this, event)
}
