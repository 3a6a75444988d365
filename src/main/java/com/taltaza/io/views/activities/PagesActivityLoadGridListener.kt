package com.taltaza.io.views.activities

import android.graphics.drawable.Drawable
import b2.p_2
import com.bumptech.glide.load.a_2
import com.bumptech.glide.request.target.h_2
import n2.c_2
import s2.d_2

/**
 * onLoadFailed returns true, onResourceReady returns false; only c_2 resources get m(1), others
 * pass through unchanged.
 */
class PagesActivityLoadGridListener : d_2<Drawable> {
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
