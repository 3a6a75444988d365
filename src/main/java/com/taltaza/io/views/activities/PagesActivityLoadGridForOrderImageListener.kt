package com.taltaza.io.views.activities

import android.graphics.drawable.Drawable
import b2.p_2
import com.bumptech.glide.load.a_2
import com.bumptech.glide.request.target.h_2
import n2.c_2
import s2.d_2

/**
 * Same handling as PagesActivityLoadGridListener: true on failure, false when ready, m(1) only on
 * c_2 resources.
 */
class PagesActivityLoadGridForOrderImageListener : d_2<Drawable> {
    override fun onLoadFailed(
        e: p_2?,
        model: Any?,
        target: h_2<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: h_2<Drawable>?,
        dataSource: a_2?,
        isFirstResource: Boolean
    ): Boolean {
        (resource as? c_2)?.m(1)
        return false
    }
}
