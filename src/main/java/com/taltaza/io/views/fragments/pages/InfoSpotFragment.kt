/*
 * Shows a page image with tappable spots laid over it, and a card with an arrow that opens next to
 * a tapped spot to show that spot's HTML text. onViewCreated loads the image, reads the screen
 * size and then calls initSpots, which scales each spot's coordinates from the page data to screen
 * pixels and adds one button per spot through getButton. A button's click handler fills and sizes
 * the card, moves card and arrow with animate calls, and turns the other spots white. Tapping the
 * root layout hides the card again.
 */
package com.taltaza.io.views.fragments.pages

import android.graphics.Point
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.dynamicanimation.animation.DynamicAnimation

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.ResizableImageView
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.getPxTodp
import com.taltaza.io.extensions.invisible
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.loadImage
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visible
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.InfoSpot
import com.taltaza.io.models.Page
import com.taltaza.io.util.animate
import com.taltaza.io.views.widgets.ThemingTextViewLight

class InfoSpotFragment : BasicPageFragment() {
    private var imageWidthFromJson = 0
    private var imageHeightFromJson = 0
    /**
     * Bounds on the image size from the page data; when one is exceeded, initSpots derives
     * backendAspectRatio from it.
     */
    private val imageHeightBoundary = 460
    private val imageWidthBoundary = 880
    /**
     * Filled from the default display in onViewCreated; its width scales spot positions and bounds
     * the card horizontally.
     */
    private val screenSize = Point()
    /**
     * Used as both width and height of a spot button after conversion, so half of it is subtracted
     * from a spot's position to center the button on that point.
     */
    private val buttonRadius = 40
    /**
     * Stays 1.0 unless a boundary is exceeded; spot coordinates are divided by it.
     */
    private var backendAspectRatio = 1.0
    /**
     * Last tapped spot, turned white again when the card is hidden.
     */
    private var activeButton: Button? = null
    private var spots: List<InfoSpot> = emptyList()
    /**
     * Image view height, 0 until a layout pass gives a nonzero height; a spot below half of it
     * opens the card above itself.
     */
    private var imageHeightAfterLoaded = 0

    /**
     * Keeps the current background when the context is gone or the drawable can't be loaded.
     */
    private fun changeToWhiteBackground(buttonView: Button) {
        val drawable = context?.let { ContextCompat.getDrawable(it, R.drawable.infospot_bg_ovalled_corners_white) }
        if (drawable != null) {
            buttonView.background = drawable
        }
    }

    /**
     * Receives the spot's raw text, so the 100-character test counts HTML markup as well as
     * visible words.
     */
    private fun calculateMeasurements(words: String) {
        // Passed straight to LayoutParams, so these sizes are pixels, not dp.
        var height = 270
        var width = 400

        // short texts let the card wrap its content
        if (words.length < 100) {
            // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, applied to both dimensions.
            width = -2
            height = -2
        }

        (view?.findViewById<NestedScrollView>(R.id.nestedScrollCard))!!.layoutParams = FrameLayout.LayoutParams(
                width,
                height)
    }

    /**
     * Places one spot button by its top and start margins in the FrameLayout container; the
     * trimmed spot text is kept as the tag and becomes the card's content on tap.
     */
    private fun getButton(text: String, xaxis: Int, yaxis: Int): View {
        val button = Button(activity)
        val buttonParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonParams.setMargins(xaxis, yaxis, 0, 0)
        buttonParams.gravity = Gravity.START
        buttonParams.height = buttonRadius.getDpiTopx()
        buttonParams.width = buttonRadius.getDpiTopx()
        button.layoutParams = buttonParams
        button.tag = text.trim()
        button.setOnClickListener { spotView ->
            hideShowCard(true)
            activeButton = button
            // Resets the scroll offset left by the previous spot before the new text is set.
            view?.findViewById<ThemingTextViewLight>(R.id.descriptionDetailInfoSpot)!!.scrollTo(0, 0)
            // The card is already shown and activeButton set when this returns early, so the card
            // then keeps its old text and position.
            val ctx = context ?: return@setOnClickListener
            spotView.background = ContextCompat.getDrawable(ctx, R.drawable.infospot_bg_ovalled_corners_red)
            calculateMeasurements(spotView.tag.toString())
            view?.findViewById<ThemingTextViewLight>(R.id.descriptionDetailInfoSpot)?.setLinksClickable(true)
            view?.findViewById<ThemingTextViewLight>(R.id.descriptionDetailInfoSpot)?.movementMethod = LinkMovementMethod.getInstance()
            // The HTML is kept as styled text with its link spans, and trimEnd drops the trailing
            // line breaks that block tags leave behind.
            view?.findViewById<ThemingTextViewLight>(R.id.descriptionDetailInfoSpot)?.text = HtmlCompat.fromHtml(spotView.tag.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY).trimEnd()
            // The card starts 90dp left of the spot and 50dp below it; the arrow sits 30dp right
            // of the spot's left edge and 2dp lower than the card.
            var measureX = spotView.x - (90.getDpiTopx())
            var measureY = spotView.y + (50.getDpiTopx())
            var measurePY = spotView.y + (52.getDpiTopx())
            var arrowX = spotView.x + 30.getDpiTopx()

            // In RTL the offsets are measured from the right screen edge; they stay positive here
            // so the clamp below still works, and are negated afterward.
            if (isPhoneRtl()) {
                measureX = (screenSize.x - spotView.x - (90.getDpiTopx()))
                arrowX = (screenSize.x - spotView.x - 30.getDpiTopx())
            }

            // keep the card inside the screen
            if (measureX.getPxTodp() < 4.0f) {
                // Bounds are in dp: at least 4dp, at most screen width minus 220dp. On a 360dp
                // screen a spot at 20dp gives 20 − 90 = −70, so the card moves to 4dp; a spot at
                // 320dp gives 230, above 140, so it moves to 140dp.
                measureX = 4.0f.getDpiTopx()
            } else if (measureX.getPxTodp() > screenSize.x.getPxTodp() - (220)) {
                measureX = (screenSize.x - 220.0f.getDpiTopx())
            }

            // spots in the lower half open the card above them
            val rotation: Float
            // Example: with the image view 600px tall, a spot at y 350 puts the card 150dp above
            // it and rotates the arrow 180 degrees. Before a height is recorded the bound is 0, so
            // every spot with y above 0 takes this branch.
            if (spotView.y > imageHeightAfterLoaded / 2) {
                measureY = (spotView.y - (150.getDpiTopx()))
                measurePY = (spotView.y + 4.getDpiTopx())
                rotation = 180f
                view?.findViewById<RelativeLayout>(R.id.infoCardArrow).let { infoCardArrow ->
                    infoCardArrow!!.rotation = rotation
                }
            } else {
                rotation = 0f
                view?.findViewById<RelativeLayout>(R.id.infoCardArrow).let { infoCardArrow ->
                    infoCardArrow!!.rotation = rotation
                }
            }

            // RTL case
            if (isPhoneRtl()) {
                // Negated after clamping, so in RTL the card and the arrow translate toward the
                // left.
                measureX *= -1
                arrowX *= -1
            }

            // Card X and Y and arrow X and Y are four separate animations started at once; only
            // the arrow's X call passes 100f in place of 200f.
            animate(requireContext(),
                    view?.findViewById(R.id.infoCardLayout),
                    measureX,
                    0.75f,
                    200f,
                    DynamicAnimation.TRANSLATION_X).start()

            animate(requireContext(),
                    view?.findViewById(R.id.infoCardLayout),
                    measureY,
                    0.75f,
                    200f,
                    DynamicAnimation.TRANSLATION_Y).start()

            animate(requireContext(),
                    view?.findViewById(R.id.infoCardArrow),
                    arrowX,
                    0.75f,
                    100f,
                    DynamicAnimation.TRANSLATION_X).start()

            animate(requireContext(),
                    view?.findViewById(R.id.infoCardArrow),
                    measurePY,
                    0.75f,
                    200f,
                    DynamicAnimation.TRANSLATION_Y).start()

            context?.let {
                it.getGraph()?.analyticsService?.logAnalyticsEvent(
                        it,
                        "pressed_info_spot")
            }

            // Every child is cast to Button, which holds while the container holds only the
            // buttons added by initSpots.
            for (i in 0 until view?.findViewById<ViewGroup>(R.id.infoSpotContainer)!!.childCount) {
                val v = view?.findViewById<ViewGroup>(R.id.infoSpotContainer)!!.getChildAt(i)
                if (v != spotView) {
                    changeToWhiteBackground(v as Button)
                }
            }
        }

        // New buttons start white; the click handler turns the tapped one red.
        context?.let {
            val drawable = ContextCompat.getDrawable(it, R.drawable.infospot_bg_ovalled_corners_white)
            if (drawable != null) {
                button.background = drawable
            }
        }
        return button
    }

    companion object {
        private const val ARG_IS_LAST = "is_last"
        private const val ARG_CHAPTER = "chapter"
        private const val ARG_PAGE = "page"

        /**
         * Arguments set here are kept by the framework when the fragment is recreated.
         */
        fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): InfoSpotFragment {
            val fragment = InfoSpotFragment()
            val args = Bundle()
            args.putParcelable(ARG_CHAPTER, chapter)
            args.putParcelable(ARG_PAGE, page)
            args.putBoolean(ARG_IS_LAST, isLast)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.fragment_page_info_spot,
                container,
                false)
    }

    /**
     * Hiding also turns the active spot white; showing leaves colors to the click handler.
     */
    private fun hideShowCard(show: Boolean) {
        if (show) {
            view?.findViewById<RelativeLayout>(R.id.infoCardArrow)?.visible(true, 1.0f)
            view?.findViewById<ConstraintLayout>(R.id.infoCardLayout)?.visible(
                    true,
                    1.0f)
        } else {
            view?.findViewById<RelativeLayout>(R.id.infoCardArrow)?.invisible(true)
            view?.findViewById<ConstraintLayout>(R.id.infoCardLayout)?.invisible(
                    true)
            activeButton?.let {
                changeToWhiteBackground(it)
            }
        }
    }

    /**
     * Does nothing without a page. Example: image_height 920 exceeds 460, so the ratio is 0.5 and
     * a spot at x 100 becomes 200; with a 1080px screen and image_width 540 the factor is 2.0,
     * giving 400, minus half the button size (40 if getDpiTopx turns 40 into 80) for a margin of
     * 360.
     */
    private fun initSpots() {
        val page = page ?: return
        // A tap on the page background hides the card; spot taps go to the buttons' own listeners.
        view?.findViewById<RelativeLayout>(R.id.rootLayout)?.onClick {
            hideShowCard(false)
        }

        imageWidthFromJson = page.data?.image_width ?: 0
        imageHeightFromJson = page.data?.image_height ?: 0

        // Height is checked first, so an image over both bounds is scaled by its height; width
        // counts only when height is within 460.
        when {
            // if height is larger then take it as a reference
            imageHeightFromJson > imageHeightBoundary -> {
                backendAspectRatio = (imageHeightBoundary.toDouble() / imageHeightFromJson.toDouble())
            }
            // or take the existing width
            imageWidthFromJson > imageWidthBoundary -> {
                backendAspectRatio = (imageWidthBoundary.toDouble() / imageWidthFromJson.toDouble())
            }
        }

        spots = page.data?.spots ?: emptyList()
        for (spot in spots) {
            val xAfterBackendCalc = spot.mobileXCoordinate.div(backendAspectRatio)
            val yAfterBackendCalc = spot.mobileYCoordinate.div(backendAspectRatio)

            // Maps data pixels to screen pixels by comparing the screen width with the unscaled
            // image width from the data.
            val ration = screenSize.x.toDouble() / imageWidthFromJson.toDouble()
            val xAfterPixelsCalc = (xAfterBackendCalc * ration) - (buttonRadius.getDpiTopx() / 2)
            val yAfterPixelsCalc = (yAfterBackendCalc * ration) - (buttonRadius.getDpiTopx() / 2)
            view?.findViewById<FrameLayout>(R.id.infoSpotContainer).let { infoSpotContainer ->
                infoSpotContainer?.addView(
                        getButton(spot.text, xAfterPixelsCalc.toInt(), yAfterPixelsCalc.toInt()))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The mobile image URL is preferred over imageUrl; with neither, no image loads and no
        // spots are created.
        super.onViewCreated(view, savedInstanceState)
        (page?.data?.mobileImageUrl ?: (page?.data?.imageUrl))?.let { imageUrl ->
            view.findViewById<ImageView>(R.id.pageImageViewLargeInfospot)!!.let { imageView ->
                imageView.loadImage(imageUrl, R.drawable.placeholder_image)

                // The screen size has to be read before initSpots, since spot positions and card
                // clamping use its width.
                val display: Display? = activity?.windowManager?.defaultDisplay

                display?.getSize(screenSize)
                screenSize.x = screenSize.x

                // The view's height is only known after layout, so this listener stores it once it
                // is nonzero and then removes itself; initSpots runs before that, and the height
                // is only read when a spot is tapped.
                view.findViewById<ResizableImageView>(R.id.pageImageViewLargeInfospot)
                        ?.viewTreeObserver
                        ?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                val heightImageViewImageLoaded: Int = this@InfoSpotFragment.view?.findViewById<ResizableImageView>(
                                        R.id.pageImageViewLargeInfospot)?.height ?: 0
                                if (heightImageViewImageLoaded != 0) {
                                    imageHeightAfterLoaded = heightImageViewImageLoaded
                                    this@InfoSpotFragment.view?.findViewById<ResizableImageView>(R.id.pageImageViewLargeInfospot)
                                            ?.viewTreeObserver
                                            ?.removeOnGlobalLayoutListener(this)
                                }
                            }
                        })

                initSpots()
            }
        }
    }

    /**
     * True only when the data height is strictly larger than the width, so a square image is not
     * portrait; both values stay 0 until initSpots runs.
     */
    private fun isPortrait(): Boolean {
        return imageWidthFromJson < imageHeightFromJson
    }
}
