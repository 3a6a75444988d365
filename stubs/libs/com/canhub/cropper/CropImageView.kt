// Stand-in for the CanHub cropper's CropImageView (com.canhub.cropper 3.x, not served here): shows
// a bitmap with a crop window that the user drags by its corners or moves as a whole, and crops
// the bitmap to that window. Also holds the Guidelines setting and the CropResult type.
package com.canhub.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * Draws the bitmap fitted and centred, dims everything outside the crop window and crops to that
 * window. Unlike the library's view, this stub has no zoom, rotation, flip, fixed aspect ratio or
 * oval shape. Its touches either resize the window by a corner or move the whole window. They
 * never drag a single edge, which the library allows.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class Guidelines { OFF, ON_TOUCH, ON }

    /**
     * Outcome of a crop: the cropped image's uri, or the error that stopped it.
     */
    open class CropResult(val uriContent: Uri?, val error: Exception?) {
        val isSuccessful: Boolean
            get() = error == null && uriContent != null

        /**
         * A path on the file system for the cropped image; content that is not a file is copied
         * into the cache dir first (under a fresh name when uniqueName is true).
         */
        fun getUriFilePath(context: Context, uniqueName: Boolean = false): String? {
            val uri = uriContent ?: return null
            if (uri.scheme == null || uri.scheme == "file") return uri.path
            return try {
                val name = if (uniqueName) "cropped_${System.currentTimeMillis()}.jpg" else "cropped.jpg"
                val file = File(context.cacheDir, name)
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                } ?: return null
                file.absolutePath
            } catch (e: Exception) {
                null
            }
        }
    }

    var guidelines: Guidelines = Guidelines.ON_TOUCH
        set(value) {
            field = value
            invalidate()
        }

    private var bitmap: Bitmap? = null
    /** The crop window in bitmap pixels. */
    private val cropRect = RectF()
    private val imageMatrix = Matrix()
    private val inverseMatrix = Matrix()
    private val drawRect = RectF()
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(170, 255, 255, 255)
        strokeWidth = resources.displayMetrics.density
    }
    private var touching = false
    private var dragCorner = -1
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Shows the bitmap with the crop window over all of it.
     */
    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        // The window starts over the whole bitmap. By default the library's view pads the initial
        // window in from the image edges.
        cropRect.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        updateMatrix()
        invalidate()
    }

    /**
     * The part of the bitmap inside the crop window, or null when no bitmap is set.
     */
    fun getCroppedImage(): Bitmap? {
        val source = bitmap ?: return null
        val left = cropRect.left.toInt().coerceIn(0, source.width - 1)
        val top = cropRect.top.toInt().coerceIn(0, source.height - 1)
        val width = cropRect.width().toInt().coerceIn(1, source.width - left)
        val height = cropRect.height().toInt().coerceIn(1, source.height - top)
        return Bitmap.createBitmap(source, left, top, width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    /** Fits the bitmap into the view, centred. */
    private fun updateMatrix() {
        val source = bitmap ?: return
        imageMatrix.setRectToRect(
            RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        imageMatrix.invert(inverseMatrix)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        canvas.drawBitmap(source, imageMatrix, imagePaint)
        imageMatrix.mapRect(drawRect, cropRect)
        canvas.drawRect(0f, 0f, width.toFloat(), drawRect.top, dimPaint)
        canvas.drawRect(0f, drawRect.bottom, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawRect(0f, drawRect.top, drawRect.left, drawRect.bottom, dimPaint)
        canvas.drawRect(drawRect.right, drawRect.top, width.toFloat(), drawRect.bottom, dimPaint)
        canvas.drawRect(drawRect, borderPaint)
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (i in 1..2) {
                val x = drawRect.left + drawRect.width() * i / 3
                val y = drawRect.top + drawRect.height() * i / 3
                canvas.drawLine(x, drawRect.top, x, drawRect.bottom, guidePaint)
                canvas.drawLine(drawRect.left, y, drawRect.right, y, guidePaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val source = bitmap ?: return false
        val point = floatArrayOf(event.x, event.y)
        inverseMatrix.mapPoints(point)
        val (x, y) = point
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                dragCorner = nearestCorner(x, y)
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                val minSize = Math.min(source.width, source.height) / 10f
                when (dragCorner) {
                    0 -> cropRect.set(x.coerceIn(0f, cropRect.right - minSize), y.coerceIn(0f, cropRect.bottom - minSize), cropRect.right, cropRect.bottom)
                    1 -> cropRect.set(cropRect.left, y.coerceIn(0f, cropRect.bottom - minSize), x.coerceIn(cropRect.left + minSize, source.width.toFloat()), cropRect.bottom)
                    2 -> cropRect.set(x.coerceIn(0f, cropRect.right - minSize), cropRect.top, cropRect.right, y.coerceIn(cropRect.top + minSize, source.height.toFloat()))
                    3 -> cropRect.set(cropRect.left, cropRect.top, x.coerceIn(cropRect.left + minSize, source.width.toFloat()), y.coerceIn(cropRect.top + minSize, source.height.toFloat()))
                    else -> if (cropRect.contains(lastX, lastY)) {
                        val dx = (x - lastX).coerceIn(-cropRect.left, source.width - cropRect.right)
                        val dy = (y - lastY).coerceIn(-cropRect.top, source.height - cropRect.bottom)
                        cropRect.offset(dx, dy)
                    }
                }
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                dragCorner = -1
            }
        }
        invalidate()
        return true
    }

    /**
     * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; -1 when no corner is within reach.
     */
    private fun nearestCorner(x: Float, y: Float): Int {
        val reach = 32 * resources.displayMetrics.density * inverseMatrix.mapRadius(1f)
        val corners = listOf(
            cropRect.left to cropRect.top, cropRect.right to cropRect.top,
            cropRect.left to cropRect.bottom, cropRect.right to cropRect.bottom
        )
        var nearest = -1
        var nearestDistance = reach
        corners.forEachIndexed { index, (cx, cy) ->
            val distance = Math.hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat()
            if (distance <= nearestDistance) {
                nearest = index
                nearestDistance = distance
            }
        }
        return nearest
    }
}
