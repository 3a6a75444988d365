/*
 * Extension functions on ImageView that start a Glide load for a URL string wrapped in
 * GlideUrlWithQueryParameter and show the result in the view. Four of them attach a
 * RequestListener that, for animated GIF results, pulls the StandardGifDecoder out of the
 * GifDrawable through reflection and sets the drawable's loop count from it before Glide hands the
 * drawable to the view. The variants differ in placeholder, error drawable, sizing,
 * transformations and whether a load failure reaches the view. Each call is independent, and Glide
 * ties the request to the view's context, replacing any earlier request made into the same view.
 */
package com.taltaza.io.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.taltaza.io.R
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.Glide
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * Loads uri with a cross-fade. No placeholder is set while loading, and the drawable resource id
 * placeholderError is shown on failure.
 */
fun ImageView.loadImage(uri: String, placeholderError: Int) {
    Glide.with(this.context).load(
        GlideUrlWithQueryParameter(uri)
    ).listener(object : RequestListener<Drawable?> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable?>?,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide pass the failure on to the target, so the error
            // drawable is shown.
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable?>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {

            // Only GIF results are adjusted; any other drawable goes to the view untouched.
            if (resource is GifDrawable) {
                try {
                    //retrieve the [GifDecoder] class
                    val drawable = resource
                    val mState = drawable.constantState
                    // The decoder is reached through the frameLoader field of the drawable's
                    // constant state and then the gifDecoder field of that loader. If a field is
                    // missing, the state is null or the object is not a StandardGifDecoder, the
                    // exception is caught below and the loop count is left as it was.
                    val mFrameLoaderField = mState!!.javaClass.getDeclaredField("frameLoader")
                    // The fields are not public, so without this the get call below throws
                    // IllegalAccessException.
                    mFrameLoaderField.isAccessible = true
                    val mFrameLoaderObject = mFrameLoaderField[mState]
                    val mGifDecoderField =
                        mFrameLoaderObject.javaClass.getDeclaredField("gifDecoder")
                    mGifDecoderField.isAccessible = true
                    val mGifDecoderObject = mGifDecoderField[mFrameLoaderObject]
                    val mGifDecoder = mGifDecoderObject as StandardGifDecoder
                    //use the GIF's own loop count
                    drawable.setLoopCount(mGifDecoder.totalIterationCount)
                } catch (e: java.lang.Exception) {
                    // Reflection failures are only logged, so the image is still displayed.
                    e.printStackTrace()
                }
            }

            // Returning false lets Glide deliver the drawable to the ImageView with the
            // cross-fade; returning true would leave the view without the image.
            return false
        }

    })
        .transition(DrawableTransitionOptions.withCrossFade())
        .apply(
            RequestOptions()
                .error(placeholderError)
        ).into(this)
}

/**
 * Decodes at 256 by 256 pixels, center-crops, rounds the corners and shows placeholder_image both
 * while loading and on failure. A null uri is handed to GlideUrlWithQueryParameter as is.
 */
fun ImageView.loadImageWithAnswerThumbnail(uri: String?, roundedCorners: RoundedCorners) {
    Glide.with(context).load(
        GlideUrlWithQueryParameter(uri)
    ).listener(object : RequestListener<Drawable?> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable?>?,
            isFirstResource: Boolean
        ): Boolean {
            // Returning true marks the failure as handled, so Glide does not apply the error
            // drawable and the loading placeholder, here the same image, simply stays in the view.
            return true
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable?>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {

            // Same GIF loop-count adjustment as in loadImage.
            if (resource is GifDrawable) {
                try {
                    //retrieve the [GifDecoder] class
                    val drawable = resource
                    val mState = drawable.constantState
                    val mFrameLoaderField = mState!!.javaClass.getDeclaredField("frameLoader")
                    mFrameLoaderField.isAccessible = true
                    val mFrameLoaderObject = mFrameLoaderField[mState]
                    val mGifDecoderField =
                        mFrameLoaderObject.javaClass.getDeclaredField("gifDecoder")
                    mGifDecoderField.isAccessible = true
                    val mGifDecoderObject = mGifDecoderField[mFrameLoaderObject]
                    val mGifDecoder = mGifDecoderObject as StandardGifDecoder
                    //use the GIF's own loop count
                    drawable.setLoopCount(mGifDecoder.totalIterationCount)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            return false
        }

    })
        .apply(
            RequestOptions()
                .override(256, 256)
                .transform(CenterCrop(), roundedCorners)
                .placeholder(R.drawable.placeholder_image)
                .error(R.drawable.placeholder_image)
        )
        .transition(DrawableTransitionOptions.withCrossFade()).into(this)
}

/**
 * Same as loadImage, but placeholder_image is fixed as both the loading and the error drawable.
 */
fun ImageView.loadImageWithPlaceHolder(uri: String) {
    Glide.with(this.context).load(
        GlideUrlWithQueryParameter(uri)
    ).listener(object : RequestListener<Drawable?> {
        // Because this returns true, Glide never applies the error drawable here, so after a
        // failure the view keeps showing the loading placeholder.
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable?>?,
            isFirstResource: Boolean
        ): Boolean {
            // The failure is consumed here.
            return true
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable?>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {

            if (resource is GifDrawable) {
                try {
                    //retrieve the [GifDecoder] class
                    val drawable = resource
                    val mState = drawable.constantState
                    val mFrameLoaderField = mState!!.javaClass.getDeclaredField("frameLoader")
                    mFrameLoaderField.isAccessible = true
                    val mFrameLoaderObject = mFrameLoaderField[mState]
                    val mGifDecoderField =
                        mFrameLoaderObject.javaClass.getDeclaredField("gifDecoder")
                    mGifDecoderField.isAccessible = true
                    val mGifDecoderObject = mGifDecoderField[mFrameLoaderObject]
                    val mGifDecoder = mGifDecoderObject as StandardGifDecoder
                    //use the GIF's own loop count
                    drawable.setLoopCount(mGifDecoder.totalIterationCount)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            return false
        }

    })
        .transition(DrawableTransitionOptions.withCrossFade())
        .apply(
            RequestOptions()
                .placeholder(R.drawable.placeholder_image)
                .error(R.drawable.placeholder_image)
        ).into(this)
}

/**
 * Shows nothing while loading and placeholder_image on failure, which the false returned from
 * onLoadFailed lets Glide apply.
 */
fun ImageView.loadImageWithThumbnail(uri: String) {
    Glide.with(context).load(
        GlideUrlWithQueryParameter(uri)
    ).listener(object : RequestListener<Drawable?> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable?>?,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide pass the failure on to the target, so the error
            // drawable is shown.
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable?>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {

            if (resource is GifDrawable) {
                try {
                    //retrieve the [GifDecoder] class
                    val drawable = resource
                    val mState = drawable.constantState
                    val mFrameLoaderField = mState!!.javaClass.getDeclaredField("frameLoader")
                    mFrameLoaderField.isAccessible = true
                    val mFrameLoaderObject = mFrameLoaderField[mState]
                    val mGifDecoderField =
                        mFrameLoaderObject.javaClass.getDeclaredField("gifDecoder")
                    mGifDecoderField.isAccessible = true
                    val mGifDecoderObject = mGifDecoderField[mFrameLoaderObject]
                    val mGifDecoder = mGifDecoderObject as StandardGifDecoder
                    //use the GIF's own loop count
                    drawable.setLoopCount(mGifDecoder.totalIterationCount)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            return false
        }

    })
        .apply(
            RequestOptions()
                .dontAnimate()
                .error(R.drawable.placeholder_image)
        )
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(this)
}

/**
 * Loads uri with a transition built from DrawableAlwaysCrossFadeFactory and sets no listener,
 * placeholder or error drawable, so GIFs keep their default loop count.
 */
fun ImageView.loadWithoutAnimation(uri: String, placeholderError: Int) {
    Glide.with(this.context).load(GlideUrlWithQueryParameter(uri)).transition(
        DrawableTransitionOptions.with(DrawableAlwaysCrossFadeFactory())
    ).into(this)
}
