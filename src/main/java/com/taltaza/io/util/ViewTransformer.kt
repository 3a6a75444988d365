/*
 * Base for canvas transforms of a ScrollTransformImageView. onAttached and onDetached are empty
 * hooks, and subclasses implement apply with the canvas and the view's position.
 */
package com.taltaza.io.util

import android.graphics.Canvas
import com.taltaza.io.extensions.ScrollTransformImageView

abstract class ViewTransformer {

    open fun onAttached(view: ScrollTransformImageView) {

    }

    abstract fun apply(view: ScrollTransformImageView, canvas: Canvas, viewX: Int, viewY: Int)

    protected fun centeredX(x: Int, viewWidth: Int, screenWidth: Int): Int {
        return x + (viewWidth / 2) - (screenWidth / 2)
    }

    /**
     * Positive when the view's center is above the screen center; integer halves drop odd pixels.
     */
    protected fun centeredY(y: Int, viewHeight: Int, screenHeight: Int): Int {
        return (screenHeight / 2) - (y + (viewHeight / 2))
    }

    open fun onDetached(view: ScrollTransformImageView) {

    }
}
