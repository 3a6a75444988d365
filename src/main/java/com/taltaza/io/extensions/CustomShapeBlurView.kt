/*
 * Hooks a pre-draw listener on the root view when attached, so every frame first redraws the root
 * into blurredBitmap at a quarter scale and box-blurs it in place. onDraw then stretches that
 * bitmap back over the view and paints the overlay on top. blurredBitmap and isRendering are the
 * state shared between capture and drawing. onDetachedFromWindow unhooks the listener and frees
 * the bitmap, and the next attach starts over.
 */
package com.taltaza.io.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver

/**
 * Shows a blurred copy of what lies behind it in the window, tinted with the overlay color. The
 * copy is taken at a quarter of the size before each frame while the view is shown.
 */
class CustomShapeBlurView : View {

    private var overlayColor: Int = Color.TRANSPARENT
    private var blurredBitmap: Bitmap? = null
    /**
     * True only while captureBehind draws the root, so draw() leaves this view out of that pass.
     */
    private var isRendering = false
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val srcRect = Rect()
    private val dstRect = Rect()
    private val viewLocation = IntArray(2)
    private val rootLocation = IntArray(2)
    private var decorView: View? = null

    /**
     * Returning true lets the frame go on; a hidden or unmeasured view skips the capture and keeps
     * its last bitmap.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (visibility == VISIBLE && width > 0 && height > 0) {
            captureBehind()
        }
        true
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setOverlayColor(color: Int) {
        if (overlayColor != color) {
            overlayColor = color
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The root is kept so the listener is removed from the same tree observer it was added to.
        decorView = rootView
        decorView?.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
    }

    override fun onDetachedFromWindow() {
        decorView?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
        decorView = null
        // The next attach makes a fresh bitmap on its first capture.
        blurredBitmap?.recycle()
        blurredBitmap = null
        super.onDetachedFromWindow()
    }

    private fun captureBehind() {
        val root = decorView ?: return
        // Example: a 300 by 150 view gets a 75 by 37 bitmap, and a view under 4 pixels wide still
        // gets 1.
        val scaledWidth = (width / DOWNSAMPLE).coerceAtLeast(1)
        val scaledHeight = (height / DOWNSAMPLE).coerceAtLeast(1)
        var bitmap = blurredBitmap
        // The bitmap is only recreated when the scaled size changes, so steady frames reuse it.
        if (bitmap == null || bitmap.width != scaledWidth || bitmap.height != scaledHeight) {
            bitmap?.recycle()
            bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
            blurredBitmap = bitmap
        }
        getLocationInWindow(viewLocation)
        root.getLocationInWindow(rootLocation)
        val canvas = Canvas(bitmap!!)
        // Cleared first because the root may leave pixels unpainted, and the last blurred frame
        // would show through.
        bitmap.eraseColor(Color.TRANSPARENT)
        canvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE)
        // The translation is applied in full-size units after the scale: with the root at 0,0 and
        // the view at 100,200, the root moves by -100,-200, so the view's corner lands at the
        // bitmap origin.
        canvas.translate(
            (rootLocation[0] - viewLocation[0]).toFloat(),
            (rootLocation[1] - viewLocation[1]).toFloat()
        )
        // The root draws this view too; isRendering makes that pass draw nothing.
        isRendering = true
        try {
            root.draw(canvas)
        } finally {
            // Reset in finally so a failing draw does not leave the view invisible for good.
            isRendering = false
        }
        boxBlur(bitmap, BLUR_RADIUS)
    }

    override fun draw(canvas: Canvas) {
        // Skipping super.draw during capture keeps the view from drawing its old bitmap into the
        // new one.
        if (isRendering) return
        super.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        blurredBitmap?.let {
            srcRect.set(0, 0, it.width, it.height)
            dstRect.set(0, 0, width, height)
            canvas.drawBitmap(it, srcRect, dstRect, bitmapPaint)
        }
        // Painted after the bitmap and also before any capture exists, so the tint shows from the
        // first frame.
        canvas.drawColor(overlayColor)
    }

    /**
     * Two passes of a horizontal and a vertical box blur approximate a gaussian blur.
     */
    private fun boxBlur(bitmap: Bitmap, radius: Int) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        // Horizontal passes read pixels into buffer and vertical passes read buffer back into
        // pixels, so each round ends with the result in pixels.
        val buffer = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        repeat(2) {
            blurPass(pixels, buffer, w, h, radius, true)
            blurPass(buffer, pixels, w, h, radius, false)
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    private fun blurPass(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        for (line in 0 until lines) {
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                var count = 0
                val from = (i - radius).coerceAtLeast(0)
                // The window is clamped at the edges, so an edge pixel averages fewer neighbours:
                // with radius 4, i = 0 averages 5 pixels and a middle pixel 9.
                val to = (i + radius).coerceAtMost(length - 1)
                for (k in from..to) {
                    val pixel = if (horizontal) src[line * w + k] else src[k * w + line]
                    // ushr keeps alpha in 0..255 instead of sign-extending an alpha of 128 or
                    // more.
                    a += pixel ushr 24
                    r += (pixel shr 16) and 0xFF
                    g += (pixel shr 8) and 0xFF
                    b += pixel and 0xFF
                    count++
                }
                val index = if (horizontal) line * w + i else i * w + line
                // Each channel sums at most 9 times 255, so the integer sums never overflow, and
                // the division truncates.
                dst[index] = ((a / count) shl 24) or ((r / count) shl 16) or ((g / count) shl 8) or (b / count)
            }
        }
    }

    companion object {
        /**
         * Since the blur runs on the quarter-size bitmap, a radius of 4 there spans about 16 view
         * pixels on each side per pass.
         */
        private const val DOWNSAMPLE = 4
        private const val BLUR_RADIUS = 4
    }
}
