/*
 * Shifts a center-cropped image vertically as its view scrolls, a parallax effect, but only when
 * the image is relatively taller than the view's padded frame.
 */
package com.taltaza.io.util

import android.graphics.Canvas
import android.widget.ImageView
import com.taltaza.io.extensions.ScrollTransformImageView

class VerticalParallaxTransformer : ViewTransformer() {

    override fun onAttached(view: ScrollTransformImageView) {
        view.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    override fun apply(view: ScrollTransformImageView, canvas: Canvas, viewX: Int, viewY: Int) {
        if (view.scaleType != ImageView.ScaleType.CENTER_CROP || view.drawable == null) return

        val drawableWidth = view.drawable.intrinsicWidth
        val drawableHeight = view.drawable.intrinsicHeight

        val targetWidth = view.width - view.paddingLeft - view.paddingRight
        val targetHeight = view.height - view.paddingTop - view.paddingBottom
        val screenHeight = view.resources.displayMetrics.heightPixels

        // Nothing moves while the view is wholly above the top or below the bottom of the screen.
        if (viewY < -targetHeight || viewY > screenHeight) {
            return
        }

        // When the drawable's aspect is at least as wide as the target's, center crop leaves no
        // vertical overflow to move.
        if (drawableWidth * targetHeight >= targetWidth * drawableHeight) {
            return
        }

        val scaledWidth = targetWidth / drawableWidth.toFloat()
        val scaledHeight = drawableHeight * scaledWidth
        // The overflow is spread over the travel from below the screen to above it. Example:
        // target 1000x500, drawable 1000x1000, screen 2000 gives 500/2500 = 0.2; at viewY 0
        // centeredY is 750, so the image moves 150 px.
        val resizeScaleY = (scaledHeight - targetHeight) / (screenHeight + targetHeight)

        canvas.translate(0f, centeredY(viewY, targetHeight, screenHeight) * resizeScaleY)
    }

}
