/*
 * Card for a fixed insert in a ranking list, showing its text and, depending on InsertType, an
 * image or video thumbnail that opens a full-screen activity. init inflates the layout, turns off
 * clipping, sets the wide insert background image and records that image's width once measured.
 * setData stores the values, colors the text from the course theme, optionally hides the spacer
 * and configures the thumbnail for the type. highLight tints the background image white or swaps
 * in a transparent filter.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.extensions.afterMeasured
import com.taltaza.io.extensions.loadImageWithAnswerThumbnail
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.views.activities.FullScreenImageActivity
import com.taltaza.io.views.activities.FullScreenVideoActivity

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import kotlinx.android.synthetic.main.view_ranking_item_insert.view.*

class RankingItemInsert @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0

) : CardView(context, attrs, defStyleAttr) {

    var id: Long = 0
    var insertWidth: Int = 0
    // Treated as a text insert until setData assigns the real type.
    var type: InsertType? = InsertType.text
    var fixed = ""
    var content = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.view_ranking_item_insert, this, true)
        // Disable clipping
        this.clipChildren = false
        this.clipToPadding = false
        // With clipping off, children may draw outside the card's bounds and padding without being
        // cut.
        this.clipToOutline = false

        // Make background transparent
        background = null

        rankinInsertImage.setImageResource(R.drawable.interactionpageinsersertwide)
        rankinInsertImage.afterMeasured {
            // insertWidth stays 0 until the background image has been measured.
            insertWidth =  rankinInsertImage.width
        }
        rankingImage?.setVisibility(View.GONE)
    }

    fun highLight(lightItUp: Boolean) {
        // When lit, white with SRC_IN paints every visible pixel of the image white. When unlit, a
        // transparent OVERLAY filter replaces it. If the image view is missing, the method returns
        // without change.
        if (lightItUp) {
            val drawable = rankinInsertImage ?: return
            drawable.setColorFilter(
                    ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN
            )
        } else {
            val insertItemSpacer = rankinInsertImage ?: return
            insertItemSpacer.setColorFilter(
                    ContextCompat.getColor(context, R.color.transparent), PorterDuff.Mode.OVERLAY
            )
        }
    }

    fun setData(
            id: Long,
            fixed: String?,
            content: String?,
            textLines: Int,
            useSpacer: Boolean,
            type: InsertType
    ) {
        this.id = id
        this.fixed = fixed ?: ""
        this.content = content ?: ""
        this.type = type

        // The visible text is the fixed argument. content is kept as the media source for the
        // image and video types.
        contentTextRankingInsert?.text = fixed
        contentTextRankingInsert?.setMaxLines(3)
        // minLines pads short text, e.g. textLines 2 keeps a one-line text two lines tall.
        contentTextRankingInsert?.setMinLines(textLines)

        context?.let { context ->
            getCourseTheme(context)?.let { courseTheme ->
                val textColor: Int = courseTheme.getPrimaryContrastColor(
                        context, R.color.primary
                )
                contentTextRankingInsert?.setTextColor(textColor)
            }
        }

        // This only hides the spacer; a later call with useSpacer true does not make it visible
        // again.
        if (!useSpacer) {
            insertItemSpacer.setVisibility(View.GONE)
        }

        rankinInsertImage.setScaleType(ImageView.ScaleType.FIT_XY);

        when (type) {
            InsertType.text -> {
                rankingImage.setVisibility(View.GONE)
            }
            InsertType.image -> {
                rankingImage.setVisibility(View.VISIBLE)
                rankingImage?.let {
                    // content is loaded as the thumbnail with corners rounded by a 24-pixel
                    // radius, and the same string is passed as the image URI extra on tap.
                    it.loadImageWithAnswerThumbnail(
                                    content, RoundedCorners(24)
                            )
                }
                rankingImage.setOnClickListener {
                    val intent = Intent(context, FullScreenImageActivity()::class.java)
                    intent.putExtra(FullScreenImageActivity.ARG_IMAGE_URI, content)

                    // The fade-in and fade-out animations replace the default activity transition
                    // for the full-screen view.
                    val options = ActivityOptionsCompat.makeCustomAnimation(
                            context, R.anim.abc_fade_in, R.anim.abc_fade_out
                    ).toBundle()
                    context.startActivity(intent, options)
                }
            }

            InsertType.video -> {
                rankingImage.setVisibility(View.VISIBLE)
                // Videos show a fixed thumbnail icon rather than loading anything from content.
                rankingImage.setImageResource(R.drawable.ic_video_thumb)
                rankingImage.setOnClickListener {
                    val intent = Intent(context, FullScreenVideoActivity()::class.java)
                    intent.putExtra(FullScreenVideoActivity.ARG_VIDEO_URI, content)

                    val options = ActivityOptionsCompat.makeCustomAnimation(
                            context, R.anim.abc_fade_in, R.anim.abc_fade_out
                    ).toBundle()
                    context.startActivity(intent, options)
                }
            }
        }
    }
}
