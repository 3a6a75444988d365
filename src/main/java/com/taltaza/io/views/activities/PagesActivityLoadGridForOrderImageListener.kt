/*
 * Glide listener for drawable loads: a GIF is set to play once and then handed to the target as
 * usual, while a failure is reported as already handled.
 */
package com.taltaza.io.views.activities

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Same handling as PagesActivityLoadGridListener: true on failure, false when ready, setLoopCount(1) only
 * on GifDrawable resources.
 */
class PagesActivityLoadGridForOrderImageListener : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // Returning true stops Glide from calling the target's onLoadFailed, so no error drawable
        // is applied.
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
        // Returning false lets Glide deliver the resource to the target as normal.
        return false
    }
}
