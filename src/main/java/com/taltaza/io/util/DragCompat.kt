/*
 * Starts a drag of a view, placing a MyDragShadowBuilder shadow by the touch point.
 */
package com.taltaza.io.util

import android.content.ClipData
import android.graphics.PointF
import android.os.Build
import android.view.View

fun View.startDragAndDropCompat(data: ClipData, touchPoint: PointF){
    try {
        val dragShadowBuilder = MyDragShadowBuilder(this, touchPoint)
        // Level 24 and up use startDragAndDrop, and older levels fall back to startDrag, with the
        // same arguments.
        if (Build.VERSION.SDK_INT >= 24)
            @Suppress("DEPRECATION")
            this.startDragAndDrop(data, dragShadowBuilder, null, 0)
        else @Suppress("DEPRECATION") this.startDrag(data, dragShadowBuilder, null, 0)
    } catch (e: Exception){
        // a failed drag start is ignored
    }
}
