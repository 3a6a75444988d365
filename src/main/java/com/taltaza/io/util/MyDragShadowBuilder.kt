package com.taltaza.io.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View

class MyDragShadowBuilder(v: View, val touchPoint: PointF) : View.DragShadowBuilder(v) {

    /**
     * Held per instance, so each builder draws the snapshot of its own view.
     */
    private var shadow: BitmapDrawable? = null

    init {
        // The snapshot is taken once at construction, so later changes to the view do not appear
        // in the shadow.
        shadow = loadBitmapFromView(v)
    }

    override fun onDrawShadow(canvas: Canvas) {
        // Draws the snapshot of the view in the Canvas passed in from the system.
        shadow?.draw(canvas)
    }


    override fun onProvideShadowMetrics(size: Point, touch: Point) {
        // Sets the width of the shadow to the width of the original View
        val width: Int = view.width
        // Sets the height of the shadow to the height of the original View
        val height: Int = view.height
        // The drag shadow is a BitmapDrawable. This sets its bounds to be the same
        // as the Canvas passed in from the system.
        shadow?.setBounds(0, 0, width, height)
        // Sets the size parameter's width and height values. These get back to the system
        // through the size parameter.
        size.set(width, height)

        // Places the touch point of the shadow where the user touched the view
        touch.set(touchPoint.x.toInt(), touchPoint.y.toInt())
        Log.d("******", touch.toString())
    }

    fun loadBitmapFromView(v: View): BitmapDrawable {
        // Lays the view out at its current size and position before drawing. Bitmap.createBitmap
        // throws if either size is zero.
        v.layout(v.left, v.top, v.right, v.bottom)
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        return BitmapDrawable(Resources.getSystem(), bitmap)
    }

}
