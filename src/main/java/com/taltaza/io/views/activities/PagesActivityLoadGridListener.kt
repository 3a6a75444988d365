/*
 * Glide listener that makes a GIF play a single time before the target shows it, and marks failed
 * loads as consumed.
 */
package com.taltaza.io.views.activities

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * onLoadFailed returns true, onResourceReady returns false; only GifDrawable resources get setLoopCount(1), others
 * pass through unchanged.
 */
class PagesActivityLoadGridListener : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // True means Glide skips the target's own failure handling, so any error placeholder stays
        // unused.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        (resource as? GifDrawable)?.setLoopCount(1)
        // Returning false leaves the display to Glide's target, which then shows the resource.
        return false
    }
}
