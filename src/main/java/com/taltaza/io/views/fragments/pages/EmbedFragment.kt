/*
 * Shows one page whose content is an embed: it loads Embedly data or raw embed HTML into a
 * WebView, or a thumbnail image, and lays out the title, description and a detail card around it.
 * onViewCreated drives the setup in a fixed order: restore the page from the bundle, bind
 * observers and title text, wire clicks, then configure and load the WebView. The activity-scoped
 * PagesViewModel holds the fullscreen and immersion flags shared with other pages, and each change
 * re-runs setScreenMode, which rebuilds the WebView's constraints for the inline or fullscreen
 * look. The fragment's own EmbedViewModel holds the detail-card visibility and the display
 * rotation. Pager visibility pauses and resumes the WebView.
 */
package com.taltaza.io.views.fragments.pages

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.lifecycle.ViewModelProviders

import com.taltaza.io.R

import com.taltaza.io.extensions.TouchyWebView
import com.taltaza.io.extensions.debugToast
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.loadImageWithThumbnail
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrInvisible
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Embedly
import com.taltaza.io.models.Page
import com.taltaza.io.util.MaxHeightScrollView
import com.taltaza.io.util.animate
import com.taltaza.io.util.atLeastAPI
import com.taltaza.io.util.prepareTagsHavingEnds
import com.taltaza.io.viewmodel.EmbedViewModel
import com.taltaza.io.viewmodel.PagesViewModel
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.ThemingTextView

import com.github.pwittchen.swipe.library.Swipe

import com.github.pwittchen.swipe.library.SwipeListener

import com.pawegio.kandroid.runDelayedOnUiThread

class EmbedFragment : BasicPageFragment() {

	/**
	 * Scoped to this fragment, so detail-card visibility and rotation stay per page.
	 */
	val viewModel: EmbedViewModel by lazy {
		ViewModelProviders.of(this).get(EmbedViewModel::class.java)
	}
	/**
	 * Scoped to the activity, so fullscreen and immersion flags are the same instance every page
	 * fragment observes.
	 */
	private val pageViewModel: PagesViewModel by lazy { ViewModelProviders.of(requireActivity()).get(PagesViewModel::class.java) }

	/**
	 * Set by initSwipe, which initClicks calls before installing the touch listener that
	 * dereferences it with !!.
	 */
	private var swipe: Swipe? = null

	/**
	 * Guards animateCardDetail against overlapping runs, and is cleared only by the Y animation's
	 * end listener.
	 */
	var isAnimating = false

	/**
	 * Wrapper used for embeds without a blockquote. The CSS stretches any iframe absolutely to
	 * fill the page. Percent signs are doubled because the string is passed to String.format, and
	 * %s receives the embed markup.
	 */
	private val htmlWrapper =
			"<!DOCTYPE html><html lang=\"en\"><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><meta charset=\"UTF-8\"><style type=\"text/css\">body { height: 100%%; width: 100%%; } iframe {   position:absolute; top:0; left:0; width:100%%; height:100%%; } </style></head><body>%s</body></html>"
	/**
	 * Same wrapper without the iframe rule. getStringData picks it when the embed contains
	 * "blockquote".
	 */
	private val htmlWrapperWithBlockquote =
			"<!DOCTYPE html><html lang=\"en\"><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><meta charset=\"UTF-8\"><style type=\"text/css\">body { height: 100%%; width: 100%%; } </style></head><body>%s</body></html>"

	/**
	 * When showing, height stays 0, so the card slides back to a Y translation of 0. When hiding,
	 * it slides down by its own measured height (0 if the view is gone). A hide also replays the
	 * kebab button entrance after 400 ms.
	 */
	private fun animateCardDetail(setVisible: Boolean) {
		if (isAnimating) return
		isAnimating = true
		var height = 0f
		if (!setVisible) {
			height = view?.findViewById<ConstraintLayout>(R.id.cardDetailLayout)?.height?.toFloat()
					?: 0f
			runDelayedOnUiThread(400) {
				// The delayed block can run after the fragment is detached, and requireActivity
				// would then throw, so it is skipped unless the fragment is still added.
				if (isAdded) {
					// Jumps the button to -60 dp before animating it toward 60 dp, so the motion
					// always starts from the same offset.
					view?.findViewById<ImageView>(R.id.shineKebabButton)?.translationX =
							getDpiTopx(-60f)
					val animator = animate(requireActivity(), view?.findViewById(R.id.shineKebabButton), getDpiTopx(60f),
							1f, 70f, DynamicAnimation.TRANSLATION_X)
					animator.start()
				}
			}
		}

		activity?.let {
			val animatorY = animate(it, view?.findViewById(R.id.cardDetailLayout), height, 1f, 700f, DynamicAnimation.TRANSLATION_Y)
			// Only this listener resets isAnimating. If the animation never ends, every later call
			// returns early.
			animatorY.addEndListener { _, _, _, _ ->
				isAnimating = false
			}
			animatorY.start()
		}
	}

	companion object {
		private const val ARG_PAGE = "page"
		private const val ARG_CHAPTER = "chapter"
		private const val ARG_IS_LAST = "is_last"

		/**
		 * The chapter, page and last-page flag travel as arguments so a recreated fragment can
		 * read them back through setValuesFromBundle.
		 */
		fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): EmbedFragment {
			val fragment = EmbedFragment()
			val bundle = Bundle()
			bundle.putParcelable(ARG_CHAPTER, chapter)
			bundle.putParcelable(ARG_PAGE, page)
			bundle.putBoolean(ARG_IS_LAST, isLast)
			fragment.arguments = bundle

			return fragment
		}
	}

	/**
	 * Takes the text between the first data-instgrm-permalink=" and the next quote. For example, x
	 * data-instgrm-permalink="abc" y gives abc. Without the marker, substringAfter returns the
	 * whole input, which is then cut at its first quote.
	 */
	private fun cleanUpInstagramLink(embedCode: String): String {
		return embedCode.substringAfter("data-instgrm-permalink=\"").substringBefore("\"")
	}

	/**
	 * A non-null errorCode stops loading after a debug toast. Otherwise the type is compared
	 * case-insensitively, and a null type falls through to loadOtherMedia.
	 */
	private fun embedlyLogic(embed: Embedly) {

		if (embed.errorCode != null) {
			debugToast(this, "Error - code: ${embed.errorCode}, ${embed.description}")
			return
		}

		when (embed.type?.uppercase()) {
			"VIDEO" -> loadVideo(embed)
			"LINK" -> loadLink(embed)
			else -> loadOtherMedia(embed)
		}
	}

	/**
	 * The test is a plain substring match, so "blockquote" anywhere in the markup, even inside an
	 * attribute, selects the wrapper without iframe stretching.
	 */
	private fun getStringData(data: String): String {
		return if (data.contains("blockquote")) {
			java.lang.String.format(htmlWrapperWithBlockquote, data)
		} else {
			java.lang.String.format(htmlWrapper, data)
		}
	}

	/**
	 * Checks the URL the WebView currently holds, case-insensitively, and turns scrolling off for
	 * giphy pages. setScreenMode calls it after setting scrolling, so this override wins.
	 */
	private fun giphyLogic() {
		if (view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.url?.contains("giphy", true) == true) {
			view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.setScrollingEnabled(false)
		}
	}

	private fun initClicks() {
		view?.findViewById<ImageView>(R.id.buttonKebabButtonBar)?.setOnClickListener {
			// A null value counts as hidden, so the first tap shows the card.
			viewModel.detailsVisible.value = !(viewModel.detailsVisible.value ?: false)
		}

		view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.onClick {
			// Writes to the shared activity ViewModel, so the fullscreen observer in initLayout,
			// and any other observer, reacts.
			pageViewModel.fullscreen.value = !(pageViewModel.fullscreen.value ?: false)
		}

		view?.findViewById<View>(R.id.blackOverlay)?.onClick {
			viewModel.detailsVisible.value = false
		}

		// Must precede the touch listener below, which calls swipe!! on every touch.
		initSwipe()
		// Returning false lets the event continue to the card's click listener after the swipe
		// detector has seen it.
		view?.findViewById<ConstraintLayout>(R.id.cardDetailLayout)?.setOnTouchListener { _, event -> swipe!!.dispatchTouchEvent(event); false }

		view?.findViewById<ConstraintLayout>(R.id.cardDetailLayout)?.onClick {
			viewModel.detailsVisible.value = false
		}
	}

	private fun initLayout() {
		// The extra card background is shown only below LOLLIPOP_MR1.
		if (atLeastAPI(Build.VERSION_CODES.LOLLIPOP_MR1)) {
			view?.findViewById<View>(R.id.cardDetailLayoutBackgroundAPI21)?.visibility = View.GONE
		} else {
			view?.findViewById<View>(R.id.cardDetailLayoutBackgroundAPI21)?.visibility = View.VISIBLE
		}

		// Entering fullscreen frees the orientation and uses a black backdrop. Leaving it locks
		// portrait with a white backdrop. Both paths close the detail card and re-run
		// setScreenMode, so the layout matches the flag.
		pageViewModel.fullscreen.observeNonNull(viewLifecycleOwner) {
			if (it) {
				activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
				view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.setBackgroundColor(Color.BLACK)
			} else {
				activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.setBackgroundColor(Color.WHITE)
			}
			viewModel.detailsVisible.value = false
			view?.findViewById<View>(R.id.gradientEmbedCard)?.visibleOrInvisible(it)
			setScreenMode()
		}

		// Either landscape rotation hides every overlay. Upright keeps the gradient only in
		// fullscreen. Upside-down is treated like upright but not fullscreen.
		viewModel.orientation.observeNonNull(viewLifecycleOwner) {
			when (it) {
				Surface.ROTATION_270, Surface.ROTATION_90 -> {
					view?.findViewById<ConstraintLayout>(R.id.cardDetailLayout)?.visibility = View.GONE
					view?.findViewById<View>(R.id.gradientEmbedCard)?.visibility = View.GONE
					view?.findViewById<ConstraintLayout>(R.id.embedKebabLayout)?.visibility = View.GONE
					view?.findViewById<View>(R.id.blackOverlay)?.visibility = View.GONE
				}
				Surface.ROTATION_0 -> {
					if (pageViewModel.fullscreen.value == true) {
						view?.findViewById<View>(R.id.gradientEmbedCard)?.visible()
					} else {
						view?.findViewById<ConstraintLayout>(R.id.cardDetailLayout)?.visibility = View.GONE
						view?.findViewById<View>(R.id.gradientEmbedCard)?.visibility = View.GONE
					}
				}
				else -> {
					view?.findViewById<ConstraintLayout>(R.id.cardDetailLayout)?.visibility = View.GONE
					view?.findViewById<View>(R.id.gradientEmbedCard)?.visibility = View.GONE
				}
			}
		}

		viewModel.detailsVisible.observeNonNull(viewLifecycleOwner) { _ ->
		}

		// Top padding is 52 dp with immersion on and 60 dp with it off. setScreenMode repeats this
		// rule when it rebuilds constraints.
		pageViewModel.immersionMode.observeNonNull(viewLifecycleOwner) {
			var padding = getDpiTopx(52)
			if (!it) {
				padding = getDpiTopx(60)
			}
			view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.setPadding(0, padding, 0, 0)
		}

		//add title or directLink-Name
		var title = page?.title.orEmpty()
		// Glossary tags and direct-link tags can both apply. The glossary step runs first, and the
		// direct-link step then runs the tag preparation over its result and wraps it in a div.
		page?.let { page ->
			page.glossaryTags?.name?.let { glossaryTags ->
				if (glossaryTags.isNotEmpty()) {
					view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)
							?.setGlossaryTagClickListener(this)
					view?.findViewById<ThemingTextView>(R.id.embedTitle)
							?.setGlossaryTagClickListener(this)
					title = prepareTextTagsForGlossary(title, glossaryTags)
				}
			}
			page.directLink?.name?.let { directLinkTags ->
				if (directLinkTags.isNotEmpty()) {
					view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)
						?.setGlossaryTagClickListener(this)
					view?.findViewById<ThemingTextView>(R.id.embedTitle)
						?.setGlossaryTagClickListener(this)
					title = "<div>" + prepareTagsHavingEnds(prepareTagsHavingEnds(prepareTagsHavingEnds(title, "pfl"), "fl"), "gl") + "</div>"
				}
			}
		}

		val description = page?.description

		view?.findViewById<ThemingTextView>(R.id.embedTitle)?.setHtmlText(title)
		view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)?.setHtmlText(title)
		view?.findViewById<ThemingTextView>(R.id.embedDescription)?.setHtmlText(description
				?: "")

		//hide the complete view if the description is missing
		view?.findViewById<ThemingTextView>(R.id.descriptionView)
			?.apply {
				// A null or empty description hides the whole description view, not just its text.
				if (description.isNullOrEmpty()) {
					visibility = View.GONE
				} else {
					visibility = View.VISIBLE
				}
			}
	}

	private fun initSwipe() {
		swipe = Swipe()
		swipe!!.setListener(object : SwipeListener {
					override fun onSwipedLeft(event: MotionEvent) {}
					override fun onSwipedRight(event: MotionEvent) {}
					override fun onSwipedUp(event: MotionEvent) {}
					override fun onSwipingLeft(event: MotionEvent) {}
					override fun onSwipingDown(event: MotionEvent) {}
					override fun onSwipingUp(event: MotionEvent) {}
					override fun onSwipingRight(event: MotionEvent) {}
					// Only a downward swipe reacts. It closes the detail card, and the other
					// directions do nothing.
					override fun onSwipedDown(event: MotionEvent) {
						viewModel.detailsVisible.value = false
					}
				})
	}

	private fun loadGiphy(embed: Embedly) {
		debugToast(this, "video - giphy")
		// A thumbnail takes priority and is shown as a static image with the WebView hidden. Only
		// without one is the HTML loaded, sized by the thumbnail dimensions.
		if (embed.thumbnailUrl != null) {
			val src = embed.thumbnailUrl
			// Both !! are reached only after the thumbnail null check, but they still throw if the
			// view has been destroyed.
			view?.findViewById<ImageView>(R.id.embedImage)!!.loadImageWithThumbnail(src!!)
			setMediaToFullScreen(null, null, null, false)
		} else if (embed.html != null) {
			loadWebviewWithBaseUrl(embed.html)
			setMediaToFullScreen(false, embed.thumbnailWidht, embed.thumbnailHeight, true)
		} else {
			debugToast(this, "Could parse, but nothing to show")
		}

	}

	/**
	 * A URL takes priority over HTML here, the reverse of loadVideo. The result is always shown as
	 * a fullscreen-style WebView, even when nothing was loaded.
	 */
	private fun loadLink(embed: Embedly) {
		val toastMsg: String

		if (embed.url != null) {
			view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.loadUrl(embed.url.toString())
			toastMsg = "link - url"
		} else if (embed.html != null) {
			loadWebviewWithBaseUrl(embed.html)
			toastMsg = "link- html iframe"
		} else {
			toastMsg = "Could parse, but nothing to show"
		}

		debugToast(this, toastMsg)
		setMediaToFullScreen(true, null, null, true)
	}

	private fun loadOtherMedia(embed: Embedly) {
		val toastMsg = "Other -type: ${embed.type} ${embed.providerName}"
		// Unlike the other branches, this uses a regular long Toast, so it appears on every build.
		activity?.let { Toast.makeText(it, toastMsg, Toast.LENGTH_LONG).show() }

		if (embed.url != null) {
			view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.loadUrl(embed.url.toString())
		} else if (embed.html != null) {
			loadWebviewWithBaseUrl(embed.html)
		} else {
			debugToast(this, "Could parse, but nothing to show")
		}

		setMediaToFullScreen(true, null, null, false)
	}

	/**
	 * GIPHY and VIMEO go to dedicated loaders. Other providers prefer HTML over URL and are laid
	 * out inline with the embed's own width and height.
	 */
	private fun loadVideo(embed: Embedly) {
		var toastMsg: String
		when (embed.providerName?.uppercase()) {
			"GIPHY" -> loadGiphy(embed)
			"VIMEO" -> loadVimeo(embed)
			else -> {
				if (embed.html != null) {
					loadWebviewWithBaseUrl(embed.html)
					toastMsg = "video - ${embed.providerName} - html"
				} else if (embed.url != null) {
					view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.loadUrl(embed.url.toString())
					toastMsg = "video - ${embed.providerName} - url"
				} else {
					toastMsg = "Could parse, but nothing to show"
				}
				debugToast(this, toastMsg)
				setMediaToFullScreen(false, embed.width, embed.height, true)
			}
		}
	}

	private fun loadVimeo(embed: Embedly) {
		val toastMsg: String
		if (embed.html != null) {
			loadWebviewWithBaseUrl(embed.html)
			toastMsg = "video - ${embed.providerName} - html"
		} else if (embed.url != null) {
			view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.loadUrl(embed.url.toString())
			toastMsg = "video - vimeo - url"
		} else {
			toastMsg = "Could parse, but nothing to show"
		}
		debugToast(this, toastMsg)
		setMediaToFullScreen(false, embed.width, embed.height, true)
	}

	/**
	 * The WebView is configured before anything is loaded. Embedly data wins over a raw embed
	 * code. With neither, the WebView stays empty.
	 */
	private fun loadWebview(savedInstanceState: Bundle?) {

		val embedlyData = page?.data?.embedlyData
		val embedCode = page?.data?.embedCode

		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.webChromeClient = WebChromeClient()
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.webViewClient = WebViewClient()

		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.settings?.apply {
			javaScriptEnabled = true
			setSupportZoom(true)
			loadWithOverviewMode = true
			domStorageEnabled = true
			javaScriptCanOpenWindowsAutomatically = true
			loadsImagesAutomatically = true
			pluginState = WebSettings.PluginState.ON
			// Third-party cookies are accepted for this WebView, which iframe embeds from other
			// domains may rely on.
			CookieManager.getInstance().setAcceptThirdPartyCookies(view?.findViewById<WebView>(R.id.webviewEmbedPage), true)
			allowFileAccess = false
			allowFileAccessFromFileURLs = false
			allowUniversalAccessFromFileURLs = false
			builtInZoomControls = true
			displayZoomControls = false
		}

		// Replaces the plain WebViewClient assigned above. Its callbacks toggle the loading
		// animation and redraw the page's scroll view once loading ends or fails.
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.setWebViewClient(object : WebViewClient() {
			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
				this@EmbedFragment.view?.findViewById<LottieView>(R.id.loadingProgressView)?.visibility = View.GONE
				this@EmbedFragment.view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.invalidate()
			}

			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				super.onPageStarted(view, url, favicon)
				this@EmbedFragment.view?.findViewById<LottieView>(R.id.loadingProgressView)?.visibility = View.VISIBLE
			}

			override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
				super.onReceivedError(view, request, error)
				this@EmbedFragment.view?.findViewById<LottieView>(R.id.loadingProgressView)?.visibility = View.GONE
				this@EmbedFragment.view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.invalidate()

			}

		})

		when {
			embedlyData != null -> embedlyLogic(embedlyData)
			embedCode != null -> {
				loadWebviewWithBaseUrl(embedCode)
			}
		}

		// On recreation, setScreenMode is left to the fullscreen observer set up in initLayout.
		if (savedInstanceState == null) {
			setScreenMode()
		}
	}

	/**
	 * Before loading, giphyLogic checks the URL the WebView already holds, not the new content.
	 * The data is loaded with a null base URL as UTF-8 HTML.
	 */
	private fun loadWebviewWithBaseUrl(data: String) {
		giphyLogic()
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.loadDataWithBaseURL(null, getStringData(data), "text/html", "UTF-8", null)
	}

	private fun resumWebview() {
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.onResume()
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.resumeTimers()
	}


	// Computes the webview's position in the root layout and the display metrics
	private fun setHeightWebview() {
		val visibleRectOfWebView = Rect()
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.getDrawingRect(visibleRectOfWebView)

		view?.findViewById<RelativeLayout>(R.id.rootLayout)?.offsetDescendantRectToMyCoords(view?.findViewById<View>(R.id.webviewEmbedPage), visibleRectOfWebView)
		// Get the reference of DisplayMetrics
		val metrics = DisplayMetrics()

		val display = requireActivity().windowManager.defaultDisplay
		display.getMetrics(metrics)
	}

	/**
	 * A null isFullScreen shows the image instead of the WebView. true shows only the WebView.
	 * false shows the WebView with title and description. In the last case, heightIsExplit decides
	 * whether the layout params are replaced with new zero-size ones or left as they are.
	 */
	private fun setMediaToFullScreen(isFullScreen: Boolean?, width: Int?, height: Int?, heightIsExplit: Boolean) {
		if (isFullScreen == null) { //show the image instead of the webview
			view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.visibility = View.GONE
			view?.findViewById<ThemingTextView>(R.id.descriptionView)?.visibility = View.VISIBLE
			view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)?.visibility = View.VISIBLE
			view?.findViewById<ImageView>(R.id.embedImage)?.visibility = View.VISIBLE
		} else if (isFullScreen) { //show only the webview
			view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.visibility = View.VISIBLE
			view?.findViewById<ThemingTextView>(R.id.descriptionView)?.visibility = View.GONE
			view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)?.visibility = View.GONE
			view?.findViewById<ImageView>(R.id.embedImage)?.visibility = View.GONE
		} else { //show the webview with title and description, hide the image
			view?.findViewById<ThemingTextView>(R.id.descriptionView)?.visibility = View.VISIBLE
			view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)?.visibility = View.VISIBLE
			view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.visibility = View.VISIBLE
			view?.findViewById<ImageView>(R.id.embedImage)?.visibility = View.GONE

			if (heightIsExplit) {
				// Get the reference of DisplayMetrics
				val metrics = DisplayMetrics()

				val display = requireActivity().windowManager.defaultDisplay
				display.getMetrics(metrics)
			} else { // no explit height and width
				// New params discard whatever width, height and constraints the layout had before.
				val params = ConstraintLayout.LayoutParams(0, 0)
				view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.layoutParams = params
			}
		}
	}

	/**
	 * Reads the shared fullscreen flag, treating null as false, and rebuilds the WebView layout's
	 * constraints inside container by clone, clear, connect and apply. Both branches need the
	 * WebView layout and the container to exist. In the inline branch, descriptionView must also
	 * exist, since it is dereferenced with !!.
	 */
	private fun setScreenMode() {
		val fullScreen = pageViewModel.fullscreen.value == true
		if (fullScreen) {
			view?.findViewById<ThemingTextView>(R.id.descriptionView)?.visibility = View.GONE
			view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)?.visibility = View.GONE
			view?.findViewById<View>(R.id.embedBg)?.visibility = View.GONE
			view?.findViewById<TextView>(R.id.embedFullscreenLabel)?.visibility = View.GONE
			view?.findViewById<ImageView>(R.id.embedFullScreenIconn)?.visibility = View.GONE

			if (view?.findViewById<View>(R.id.webviewLayout) != null) {
				if (view?.findViewById<View>(R.id.container) != null) {
					val constraintSet = androidx.constraintlayout.widget.ConstraintSet()
					constraintSet.clone(view?.findViewById<ConstraintLayout>(R.id.container))
					constraintSet.clear(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id)
					constraintSet.connect(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id, 3, 0, 3, 0)
					constraintSet.connect(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id, 4, 0, 4, getDpiTopx(0))
					constraintSet.connect(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id, 6, 0, 6, 0)
					constraintSet.connect(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id, 7, 0, 7, 0)
					constraintSet.applyTo(view?.findViewById<ConstraintLayout>(R.id.container))

					var padding = getDpiTopx(52)
					// Only an explicit false gives 60 dp, so a null immersion flag gets 52 dp,
					// like immersion on.
					if (pageViewModel.immersionMode.value == false) {
						padding = getDpiTopx(60)
					}
					view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.setPadding(0, padding, 0, 0)
				}
			}

			// Set after the ConstraintSet is applied, so the layout ends with MATCH_PARENT in both
			// directions.
			val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
			view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.layoutParams = params

			// Scrolling is enabled first so giphyLogic can switch it back off for giphy content.
			view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.setScrollingEnabled(true)
			giphyLogic()
		} else {
			view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.setScrollingEnabled(false)
			giphyLogic()

			view?.findViewById<ConstraintLayout>(R.id.cardDetailLayout)?.visibility = View.GONE
			view?.findViewById<View>(R.id.embedBg)?.visibility = View.VISIBLE
			view?.findViewById<TextView>(R.id.embedFullscreenLabel)?.visibility = View.VISIBLE
			view?.findViewById<ImageView>(R.id.embedFullScreenIconn)?.visibility = View.VISIBLE



			view?.findViewById<ThemingTextView>(R.id.embedTitleNoFullscreen)?.visible(true, 1f)

			// When the description is empty, the whole description scroll container is hidden
			// rather than the text view.
			if (!page?.description.isNullOrEmpty()) {
				view?.findViewById<ThemingTextView>(R.id.descriptionView)?.visible(true, 1f)
			} else {
				view?.findViewById<MaxHeightScrollView>(R.id.scrollEmbedDescription)?.visibility = View.GONE
			}

			if (view?.findViewById<View>(R.id.webviewLayout) != null) {
				if (view?.findViewById<View>(R.id.container) != null) {
					val constraintSet = androidx.constraintlayout.widget.ConstraintSet()
					constraintSet.clone(view?.findViewById<ConstraintLayout>(R.id.container))
					constraintSet.clear(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id)
					// Inline mode places the WebView below descriptionView with a 16 dp gap and 8
					// dp side margins, and reserves 80 dp of bottom padding.
					constraintSet.connect(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id, 3, view?.findViewById<ThemingTextView>(R.id.descriptionView)!!.id, 4, getDpiTopx(16))
					constraintSet.connect(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id, 6, 0, 6, getDpiTopx(8))
					constraintSet.connect(view?.findViewById<ConstraintLayout>(R.id.webviewLayout)!!.id, 7, 0, 7, getDpiTopx(8))
					constraintSet.applyTo(view?.findViewById<ConstraintLayout>(R.id.container))
					view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.setPadding(0, 0, 0, getDpiTopx(80))

					view?.findViewById<ConstraintLayout>(R.id.webviewLayout)?.apply {
						// Fixes the inline height at 400 dp, overriding any height left by
						// setMediaToFullScreen.
						this.layoutParams = this.layoutParams.apply { height = getDpiTopx(400) }
					}
				}
			}
		}
	}

	/**
	 * Pauses the WebView twice, first by reflection with any exception ignored, then directly.
	 * pauseTimers pauses JavaScript timers for all WebViews in the process, not just this one,
	 * which resumWebview undoes with resumeTimers.
	 */
	private fun stopWebview() {
		try {
			val method = WebView::class.java.getMethod("onPause")
			method.invoke(view?.findViewById<View>(R.id.webviewEmbedPage))
		} catch (e: Exception) {
			// ignored
		}

		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.onPause()
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.pauseTimers()
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)

		// Without an attached activity, nothing is published. Otherwise, the current display
		// rotation feeds the orientation observer in initLayout.
		val rotation = activity?.windowManager?.defaultDisplay?.rotation ?: return
		viewModel.orientation.value = rotation
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Keeps this instance, and its lazily created ViewModels and swipe state, across
		// configuration changes.
		retainInstance = true
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_page_embed, container, false)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// The WebView's history goes into the same bundle that onViewCreated later hands to
		// setValuesFromBundle.
		view?.findViewById<TouchyWebView>(R.id.webviewEmbedPage)?.saveState(outState)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A saved state, when present, is used instead of the arguments. This must run first
		// because initLayout and loadWebview read page.
		setValuesFromBundle(savedInstanceState ?: arguments)
		initLayout()
		initClicks()
		loadWebview(savedInstanceState)
	}

	/**
	 * Called by the pager when this page becomes visible or hidden. Hidden pages pause their
	 * WebView, so background embeds stop playing.
	 */
	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		if (isVisibleToUser) {
			resumWebview()
		} else {
			stopWebview()
		}
	}
}
