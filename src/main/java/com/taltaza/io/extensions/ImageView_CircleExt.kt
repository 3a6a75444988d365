/*
 * Loads an image URL into an ImageView through Glide, circle-cropped with a white ring, and shows
 * the gray account icon while loading and on error. The private transformation crops the bitmap to
 * a circle and strokes a ring inside its edge. Its cache key, equals and hashCode all use the
 * width and the colour, so Glide caches images with different rings apart.
 */
package com.taltaza.io.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.ImageView
import com.taltaza.io.R
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.bumptech.glide.request.RequestOptions
import java.security.MessageDigest

/**
 * Loads the image cropped to a circle with a white ring; borderWidth is in dp.
 */
fun ImageView.circleImage(url: String, borderWidth: Float) {
    // The dp width is turned into pixels before the transformation gets it, so the cache key holds
    // pixel values.
    Glide.with(context)
        .load(GlideUrlWithQueryParameter(url))
        .apply(
            RequestOptions()
                .transform(CircleBorderTransformation(borderWidth.dpiTopx, Color.WHITE))
                .placeholder(R.drawable.ic_account_gray)
                .error(R.drawable.ic_account_gray)
        )
        .into(this)
}

private class CircleBorderTransformation(private val borderWidth: Float, private val borderColor: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = borderWidth
            color = borderColor
        }
        val radius = Math.min(circle.width, circle.height) / 2f
        // The stroke is centred on the path, so the radius is pulled in by half the width to keep
        // the ring inside: a 100 pixel circle with a 4 pixel border strokes at radius 48, covering
        // 46 to 50.
        Canvas(circle).drawCircle(circle.width / 2f, circle.height / 2f, radius - borderWidth / 2f, paint)
        return circle
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Has to change with borderWidth or borderColor, or Glide would reuse a disk-cached bitmap
        // with a different ring.
        messageDigest.update("CircleBorderTransformation($borderWidth,$borderColor)".toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return other is CircleBorderTransformation && other.borderWidth == borderWidth && other.borderColor == borderColor
    }

    /**
     * Uses the same two fields as equals, so equal transformations hash alike.
     */
    override fun hashCode(): Int = 31 * borderWidth.hashCode() + borderColor
}
