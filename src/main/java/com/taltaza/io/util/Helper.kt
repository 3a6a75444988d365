/*
 * Small Android helpers: an API-level check, HTML-to-Spanned conversion that picks the
 * Html.fromHtml overload by API level, and a Toolbar extension that sets its collapse icon through
 * reflection.
 */
package com.taltaza.io.util

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import androidx.appcompat.widget.Toolbar
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread
import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

fun atLeastAPI(api: Int): Boolean {
    return api <= Build.VERSION.SDK_INT
}

fun formattedStringFromHtml(html: String?): Spanned {
    if (html == null) {
        // Null input yields an empty Spanned rather than null.
        return SpannedString.valueOf("")
    }
    return if (atLeastAPI(24)) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }
}

fun Toolbar.setCollapseIcon(drawable: Drawable?) {
    // The reflective lookup runs off the main thread and the setter call is posted back to the UI
    // thread. Errors are only logged, and a null drawable does nothing.
    runAsync {
        try {
            if (drawable != null) {
                // Looks the property up by name on the runtime class. If it is not found, nothing
                // changes.
                val mCollapseIcon = this::class.memberProperties.firstOrNull { it.name == "mCollapseIcon" } as? KMutableProperty<*>
                if (mCollapseIcon != null) {
                    mCollapseIcon.isAccessible = true
                    runOnUiThread {
                        try {
                            mCollapseIcon.setter.call(this, drawable)
                        } catch (e: Exception) {
                            Log.e("setCollapseIcon", e.toString())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("setCollapseIcon", e.toString())
        }
    }
}
