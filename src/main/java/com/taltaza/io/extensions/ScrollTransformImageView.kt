/*
 * Gives a ViewTransformer control over where the image is drawn, based on the view's position on
 * screen. While the view is attached to a window, any scroll in that window invalidates it. Each
 * onDraw then reads the current screen position and lets the transformer change the canvas before
 * the image is drawn. setViewTransformer tells the old transformer it is being detached and the
 * new one it is attached, then redraws.
 */
package com.taltaza.io.extensions

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.util.ViewTransformer

/**
 * ImageView that lets a ViewTransformer move its content by where the view is on screen (e.g. a
 * parallax effect). It redraws whenever anything in its window scrolls.
 */
class ScrollTransformImageView : AppCompatImageView {

    private var viewTransformer: ViewTransformer? = null
    /**
     * Reused buffer that getLocationOnScreen fills on each draw, so scrolling allocates nothing
     * per frame.
     */
    private val location = IntArray(2)
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener { invalidate() }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setViewTransformer(transformer: ViewTransformer?) {
        viewTransformer?.onDetached(this)
        viewTransformer = transformer
        transformer?.onAttached(this)
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is registered only while attached, so a detached view is not redrawn on
        // scroll.
        viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val transformer = viewTransformer
        if (transformer == null) {
            super.onDraw(canvas)
            return
        }
        getLocationOnScreen(location)
        // The transformer's canvas changes are undone at restoreToCount, so only the image drawn
        // in between is affected.
        val saveCount = canvas.save()
        transformer.apply(this, canvas, location[0], location[1])
        super.onDraw(canvas)
        canvas.restoreToCount(saveCount)
    }
}
