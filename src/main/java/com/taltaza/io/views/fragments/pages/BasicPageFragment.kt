/*
 * Provides the base for course page fragments. It loads the chapter, page and last-page flag from
 * arguments or saved state, renders the title and description with clickable glossary and link
 * tags, and shows the page image. A scroll listener added in initHooks drives the header, top-bar
 * blur and button bar of PagesActivity. Time spent is measured from onResume to the first
 * postPage. postPage sends the subclass answer hooks to StoryService and, on success, replaces the
 * page and hands it to the activity.
 */
package com.taltaza.io.views.fragments.pages

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment

import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.extensions.ResizableImageView
import com.taltaza.io.extensions.dpiTopx
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.loadImage
import com.taltaza.io.extensions.loadWithoutAnimation
import com.taltaza.io.extensions.snack
import com.taltaza.io.extensions.visible
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.getPureContrastTextColor
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.Page
import com.taltaza.io.models.PageAnswer
import com.taltaza.io.models.convertToMobile
import com.taltaza.io.models.isValidPage
import com.taltaza.io.models.User
import com.taltaza.io.services.InfoService
import com.taltaza.io.services.StoryService
import com.taltaza.io.util.ListenScrollChangesHelper
import com.taltaza.io.util.OnScrollChangeListenerCompat
import com.taltaza.io.util.getInfoCategoryType
import com.taltaza.io.util.prepareTagsHavingEnds
import com.taltaza.io.views.activities.FullScreenImageActivity
import com.taltaza.io.views.activities.InformationItemActivity
import com.taltaza.io.views.activities.PageControllerInterface
import com.taltaza.io.views.activities.PagesActivity
import com.taltaza.io.views.activities.ProfileActivity
import com.taltaza.io.views.widgets.ThemingTextView
import com.google.android.material.snackbar.Snackbar

/**
 * A scroll step must exceed this many pixels, up or down, before the button bar is hidden or
 * shown.
 */
const val scrollDelta = 10

/**
 * It also acts as the GlossaryTagListener for its HtmlTextViews, so taps on tagged words arrive in
 * onClick.
 */
open class BasicPageFragment : Fragment(), GlossaryTagListener {

  /**
   * onResume sets the start time while stopTime is still 0, so resuming after a post does not
   * restart the count.
   */
  private var startTime: Long = 0

  /**
   * Zero means the page has not been posted yet; postPage sets it only once.
   */
  protected var stopTime: Long = 0

  /**
   * It is replaced by the server's version after a successful postPage, and subclasses read and
   * rewrite its answer.
   */
  var page: Page? = null

  /**
   * When true, postPage moves on through handleAnswer without waiting for the server reply.
   */
  var isSubmitted = false

  protected var chapter: Chapter? = null

  protected var isLast: Boolean = false

  /**
   * Replaces each g:…:g span whose full text, markers included, equals a term's word with
   * <glossary>…</glossary> around the inner text. Spans with no matching term stay as they are.
   * Matches are found in the unchanged input, so the positions are shifted by the growth of the
   * text so far.
   */
  fun prepareTextTagsForGlossary(description: String, glossaryTerms: List<Page.GlossaryTag>): String {
    var newText = description
    var offset = 0
    Regex("(g:[a-zA-Z0-9.\\s]*:g)").findAll(description).forEach { tagMatch ->
      val match = description.substring(tagMatch.range)
      if (glossaryTerms.any { it.word == match }) {
        // every earlier replacement made the text 17 characters longer ("g:" + ":g" -> "<glossary>" + "</glossary>")
        val shift = offset * 17
        // Example: in "See g:cell:g and g:atom:g", the first span at 4..11 is replaced with a
        // shift of 0. The second span, at 17..24 in the input, then lies at 34..41, because the
        // first replacement made the text 17 characters longer.
        val range = IntRange(tagMatch.range.first + shift, tagMatch.range.last + shift)
        val matchWithoutTagSmybols = newText.substring(range).replace("g:", "").replace(":g", "")
        newText = newText.replaceRange(range, "<glossary>$matchWithoutTagSmybols</glossary>")
        offset++
      }
    }
    return newText
  }

  /**
   * Called from initHooks, once the view exists, to attach the scroll listener below to the page's
   * scroll view.
   */
  private fun handleScrollView() {
    mScrollChangesHelper.addViewToListen(view?.findViewById(R.id.scrollBasicPage), mScrollChangeListener)
  }

  /**
   * Kept between clicks; the image click handler sets it before opening the full-screen activity.
   */
  var fullScreenImageUri: String? = null

  /**
   * Fades in the activity header once the page is scrolled past the image. This applies only to
   * ImageText and Video pages and to Image pages without a title.
   */
  private fun isImageScrolledOutofBounds() {
    if (page?.type == Page.PageType.ImageText ||
      page?.type == Page.PageType.Video || (page?.type == Page.PageType.Image && page?.title.isNullOrEmpty())
    ) {
      // The labelled do-while(false) runs once; break@psl leaves early when the image has no
      // height yet.
      psl@ do {
        val scrolledDistance: Int = view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.scrollY ?: 0
        // At 16 dp of scroll or less, nothing is called and the header keeps its last state.
        if (scrolledDistance > 16.dpiTopx) {
          val imageHeight = view?.findViewById<ResizableImageView>(R.id.pageImageViewLarge)?.height ?: 0
          if (imageHeight == 0) {
            break@psl
          } else {
            // A visible title above the image adds nothing; otherwise 80 dp is added, so the
            // header starts sooner.
            val titleHeight = if (page?.title != null && page?.title != "" && page?.type != Page.PageType.ImageText) 0 else 80.dpiTopx
            // Example: 900 px scrolled past an 800 px image with a title gives an offset of 100
            // and showHeader(1.0); 750 px gives a negative offset and showHeader(0).
            val offset = (scrolledDistance - imageHeight) + titleHeight

            if (offset > 0 && imageHeight > 0) {
              (requireActivity() as PagesActivity).showHeader(offset.toFloat() / 100, useDefaultColor = false)
            } else {
              (requireActivity() as PagesActivity).showHeader(0.0f, useDefaultColor = false)
            }
          }
        }
      } while (false)
    }
  }

  /**
   * Sets up the clicks and the scroll listener once the content has been rendered; onViewCreated
   * calls it last. Subclasses may extend it.
   */
  protected open fun initHooks(page: Page) {
    if (page.type != Page.PageType.InfoSpots) {
      view?.findViewById<ResizableImageView>(R.id.pageImageViewLarge)?.setOnClickListener {
        // imageUrl takes precedence here, while showImage prefers mobileImageUrl.
        if (page.data?.imageUrl != null) {
          fullScreenImageUri = page.data?.imageUrl
        } else if (page.data?.mobileImageUrl != null) {
          fullScreenImageUri = page.data?.mobileImageUrl
        }
        val intent = Intent(requireContext(), FullScreenImageActivity::class.java).apply { putExtra(FullScreenImageActivity.ARG_IMAGE_URI, fullScreenImageUri.toString()) }
        // Fade animations between this screen and the full-screen image.
        val options = ActivityOptionsCompat.makeCustomAnimation(requireActivity(), R.anim.abc_fade_in, R.anim.abc_fade_out).toBundle()
        requireActivity().startActivity(intent, options)
      }
    }
    (requireActivity() as PagesActivity).makeTopBarBlur(isBlur = false)
    handleScrollView()
  }

  /**
   * Handles taps on tagged words. A glossary tag whose replaceWith equals the tapped text opens
   * the glossary sheet. A matching direct link in the title opens the linked people, glossary or
   * FAQ item, and description links are checked only when no title link matched.
   */
  override fun onClick(text: String) {
    var glossaryWordUnderline: Boolean = false
    // This does not end the method; a direct link with the same text is still handled below.
    page?.glossaryTags?.allTheGlossaryTags()?.firstOrNull { text == it.replaceWith }?.let {
      (requireActivity() as PagesActivity).showGlossaryBottomSheet(it)
    }

    // The first title link whose replaceWith equals the tapped text wins; the flag set next stops
    // the description lookup.
    page?.directLink?.name?.firstOrNull { text == it.replaceWith }?.let { directLinked ->
      glossaryWordUnderline = true
      // The link's word decides the kind, which picks the id passed on: peopleId, glossaryId or
      // faqId.
      val informationCategoryType: InformationCategory.Type? = directLinked.word?.getInfoCategoryType()
      if (directLinked.informationCategoryId != null && informationCategoryType != null) {
        when (informationCategoryType) {
          InformationCategory.Type.People -> {
            openInfoItem(directLinked.informationCategoryId!!, informationCategoryType, directLinked.peopleId, null, null)
          }

          InformationCategory.Type.Glossary -> {
            openInfoItem(directLinked.informationCategoryId!!, informationCategoryType, null, null, directLinked.glossaryId)
          }

          InformationCategory.Type.Faq -> {
            openInfoItem(directLinked.informationCategoryId!!, informationCategoryType, null, directLinked.faqId, null)
          }

          else -> {}
        }
      }
    }

    // Description links are searched only when no title link matched, so the same text cannot open
    // two items.
    if (!glossaryWordUnderline) {
      page?.directLink?.description?.firstOrNull { text == it.replaceWith }?.let { directLinked ->
        val informationCategoryType: InformationCategory.Type? = directLinked.word?.getInfoCategoryType()
        if (directLinked.informationCategoryId != null && informationCategoryType != null) {
          when (informationCategoryType) {
            InformationCategory.Type.People -> {
              openInfoItem(directLinked.informationCategoryId!!, informationCategoryType, directLinked.peopleId, null, null)
            }
            InformationCategory.Type.Faq -> {
              openInfoItem(directLinked.informationCategoryId!!, informationCategoryType, null, directLinked.faqId, null)
            }
            InformationCategory.Type.Glossary -> {
              openInfoItem(directLinked.informationCategoryId!!, informationCategoryType, null, null, directLinked.glossaryId)
            }
            else -> {}
          }
        }
      }
    }
  }

  /**
   * Attaches mScrollChangeListener to the scroll view through handleScrollView.
   */
  private val mScrollChangesHelper = ListenScrollChangesHelper()

  /**
   * On every scroll it updates the header, blurs the top bar after 5 px, and hides or shows the
   * button bar by scroll direction, except near the bottom.
   */
  private val mScrollChangeListener = object : OnScrollChangeListenerCompat {
    override fun onScrollChange(
      v: View, scrollX: Int, scrollY: Int, oldScrollX: Int,
      oldScrollY: Int
    ) {
      isImageScrolledOutofBounds()
      // This is the content still below the visible area: the root layout's bottom minus the
      // scroll view's height and current scroll. It is null when the root layout is missing, and
      // then the button bar is left alone.
      var diff: Int? = (view?.findViewById<RelativeLayout>(R.id.rootLayout)?.bottom)?.minus(
        (view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.height ?: 0) + (view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.scrollY
          ?: 0)
      )
      // Any scroll beyond 5 px from the top blurs the top bar; returning to the top clears the
      // blur.
      if (scrollY > 5) {
        (requireActivity() as PagesActivity).makeTopBarBlur(isBlur = true)
      } else {
        (requireActivity() as PagesActivity).makeTopBarBlur(isBlur = false)
      }
      if (diff != null) {
        // Example: 200 px from the bottom, scrolling from 300 to 315 hides the bar, 315 to 300
        // shows it, and a step of 10 px or less changes nothing. Within 60 px of the bottom the
        // bar is always shown.
        if (diff >= 60) {
          val scrollDifference = scrollY - oldScrollY
          if (scrollDifference > scrollDelta) {
            (requireActivity() as PagesActivity).showHideButtonBar(false)
          } else if (scrollDifference < -scrollDelta) {
            (requireActivity() as PagesActivity).showHideButtonBar(true)
          }
        } else {
          (requireActivity() as PagesActivity).showHideButtonBar(true)
        }
      }
    }
  }

  /**
   * A null bundle leaves chapter and page null and isLast false. Subclasses override this with the
   * same keys.
   */
  open fun setValuesFromBundle(bundle: Bundle?) {
    chapter = bundle?.getParcelable(ARG_CHAPTER)
    page = bundle?.getParcelable(ARG_PAGE)
    isLast = bundle?.getBoolean(ARG_IS_LAST) ?: false
  }

  /**
   * Does nothing without a page. It renders the title into both title views, then the description,
   * then the image, and calls initHooks last.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    (page ?: return).let { page ->
      if (isPhoneRtl() && this@BasicPageFragment !is VideoPageFragment) {
        // mirror the scroll view for right-to-left layouts
        view.findViewById<ScrollView>(R.id.scrollBasicPage)?.rotationY = 180F
      }
      if (page.title.isNullOrEmpty()) {
        view.findViewById<ThemingTextView>(R.id.titleView)?.visibility = GONE
        view.findViewById<ThemingTextView>(R.id.titleViewUnderImage)?.visibility = GONE
      } else {
        // Glossary tags are converted first and direct links second, and each step registers this
        // fragment as the click listener on both title views.
        var title = page.title!!
        page.glossaryTags?.let {
          if (it.name?.isNotEmpty() ?: false) {
            view.findViewById<HtmlTextView>(R.id.titleView)?.setGlossaryTagClickListener(this@BasicPageFragment)
            view.findViewById<HtmlTextView>(R.id.titleViewUnderImage)?.setGlossaryTagClickListener(this@BasicPageFragment)
            title = prepareTextTagsForGlossary(title, it.name!!)
          }
        }
        page.directLink?.let {
          if (it.name?.isNotEmpty() ?: false) {
            view.findViewById<HtmlTextView>(R.id.titleView)?.setGlossaryTagClickListener(this@BasicPageFragment)
            view.findViewById<HtmlTextView>(R.id.titleViewUnderImage)?.setGlossaryTagClickListener(this@BasicPageFragment)
            // Direct-link titles are wrapped in a div after their "pfl", "fl" and "gl" tags are
            // prepared, in that order.
            title = "<div>${title.prepareTagsHavingEnds("pfl").prepareTagsHavingEnds("fl").prepareTagsHavingEnds("gl")}</div>"
          }
        }
        // Both title views get the same text; the page type decides which one is visible.
        view.findViewById<ThemingTextView>(R.id.titleView)?.setHtmlText(title)
        view.findViewById<ThemingTextView>(R.id.titleViewUnderImage)?.setHtmlText(title)
        // ImageText pages show the title under the image; all other types show it above.
        if (page.type == Page.PageType.ImageText) {
          view.findViewById<ThemingTextView>(R.id.titleView)?.visibility = GONE
          view.findViewById<ThemingTextView>(R.id.titleViewUnderImage)?.visibility = VISIBLE
        } else {
          view.findViewById<ThemingTextView>(R.id.titleView)?.visibility = VISIBLE
          view.findViewById<ThemingTextView>(R.id.titleViewUnderImage)?.visibility = GONE
        }
      }
      if (page.description.isNullOrEmpty()) {
        view.findViewById<ThemingTextView>(R.id.descriptionView)?.visibility = GONE
      } else {
        // Sets a bullet margin of 1 on the description view in right-to-left layouts.
        if (isPhoneRtl()) view.findViewById<HtmlTextView>(R.id.descriptionView)?.setBulletMargin(1)
        var description = page.description!!
        page.glossaryTags?.let {
          if (it.description?.isNotEmpty() ?: false) {
            view.findViewById<HtmlTextView>(R.id.descriptionView)?.setGlossaryTagClickListener(this@BasicPageFragment)
            description = prepareTextTagsForGlossary(description, it.description!!)
          }
        }
        page.directLink?.let {
          if (it.description?.isNotEmpty() ?: false) {
            view.findViewById<HtmlTextView>(R.id.descriptionView)?.setGlossaryTagClickListener(this@BasicPageFragment)
            description = description.prepareTagsHavingEnds("pfl").prepareTagsHavingEnds("fl").prepareTagsHavingEnds("gl")
          }
        }
        view.findViewById<ThemingTextView>(R.id.descriptionView)?.setHtmlText(description)
      }
      activity?.getCourseTheme()?.let {
        // Without an activity, this return leaves onViewCreated entirely, so showImage and
        // initHooks are skipped.
        view.findViewById<ThemingTextView>(R.id.descriptionView)?.setLinkTextColor(it.getPureContrastTextColor(activity ?: return, R.color.contrastOnWhite))
      }
      // The image must load before initHooks attaches its click handler and scroll listener.
      showImage()
      initHooks(page)
    }
  }

  /**
   * Loads mobileImageUrl, or else imageUrl, into the large image view; without animation when
   * asked, otherwise with it. With neither URL, the image and its full-screen icon are hidden.
   */
  fun showImage(withoutAnimation: Boolean = false) {
    val page = page ?: return
    val imageView = view?.findViewById<ResizableImageView>(R.id.pageImageViewLarge) ?: return
    // gone(false) is applied before loading, and visible(false) only after a load has started.
    imageView.gone(false)
    when {
      page.data?.mobileImageUrl != null -> {
        if (withoutAnimation) {
          imageView.loadWithoutAnimation(page.data!!.mobileImageUrl!!, R.drawable.placeholder)
        } else {
          imageView.loadImage(page.data!!.mobileImageUrl!!, R.drawable.placeholder)
        }
        imageView.visible(false)
        view?.findViewById<ImageView>(R.id.fullscreenIconBasicPage)?.visibility = View.VISIBLE
      }
      page.data?.imageUrl != null -> {
        if (withoutAnimation) {
          imageView.loadWithoutAnimation(page.data!!.imageUrl!!, R.drawable.placeholder)
        } else {
          imageView.loadImage(page.data!!.imageUrl!!, R.drawable.placeholder)
        }
        imageView.visible(false)
        view?.findViewById<ImageView>(R.id.fullscreenIconBasicPage)?.visibility = View.VISIBLE
      }
      else -> {
        // The full-screen icon is hidden together with the image, so no icon shows without an
        // image.
        imageView.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.fullscreenIconBasicPage)?.visibility = View.GONE
      }
    }
  }

  /**
   * Restarts the image by resetting it and then loading it again through showImage, with
   * animation.
   */
  fun startGifAnimation() {
    stopGifAnimation()
    showImage()
  }

  /**
   * Clears any running view animation and reloads only mobileImageUrl without animation. A page
   * with just imageUrl keeps the gone(false) state until showImage runs.
   */
  fun stopGifAnimation() {
    view?.findViewById<ResizableImageView>(R.id.pageImageViewLarge)?.gone(false)
    view?.findViewById<ResizableImageView>(R.id.pageImageViewLarge)?.clearAnimation()
    page?.let { page ->
      page.data?.let { pageData ->
        pageData.mobileImageUrl?.let {
          view?.findViewById<ResizableImageView>(R.id.pageImageViewLarge)?.let { imageView ->
            imageView.loadWithoutAnimation(it, R.drawable.placeholder)
          }
        }
      }
    }
  }

  /**
   * Jumps straight to the top with no smooth scroll, which also fires the scroll listener.
   */
  fun scrollToTop() {
    view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.scrollTo(0, 0)
  }

  /**
   * Posts the current answer. It needs both page and chapter, and returns without posting when
   * either is missing.
   */
  open fun postPage() {
    // Only the first post fixes the stop time, so timeSpend stays the same across retries.
    if (stopTime == 0L) {
      stopTime = System.currentTimeMillis()
    }
    val page = page ?: return
    val chapter = chapter ?: return
    // Read before the generate hooks run, because a subclass hook may replace page.answer and drop
    // its update time.
    val lastUpdateTime: String? = page.answer?.updateTime
    val pageAnswer = PageAnswer(
      timeSpend = stopTime - startTime,
      text = generateAnswerText(),
      answers = generateAnswerState()?.toMutableMap(),
      arrayAnswers = generateArrayAnswerState(),
      imageUri = generateAnswerImage()
    )
    // handleAnswer runs at once with the local page, before the server replies; the reply then
    // updates the page again.
    if (isSubmitted) {
      handleAnswer(page, lastUpdateTime)
    }
    // The callback gives a (data, error) pair; data is the saved page, which is converted for
    // mobile before it is stored.
    storyService?.postPage(chapter.id, page.id, pageAnswer) { (data, error) ->
      if (data != null) {
        val mobilePage = data.convertToMobile()
        this@BasicPageFragment.page = mobilePage
        (activity as? PageControllerInterface)?.updatePage(mobilePage)
      } else {
        // Without an exception, a fixed message is logged; the user sees an indefinite
        // server-error snackbar either way.
        val errorDescription = error?.toString() ?: "Request failed without exception"
        Log.e("postPage", errorDescription)
        view?.let {
          it.snack(getString(R.string.error_server), Snackbar.LENGTH_INDEFINITE)
        }
      }
    }
  }

  /**
   * Returns the key-to-value answers; this base version has none and returns null.
   */
  open protected fun generateAnswerState(): Map<String, String>? {
    return null
  }

  /**
   * Returns the group lists; this base version returns null, and AssignFragment overrides it.
   */
  open protected fun generateArrayAnswerState(): Map<String, List<String>>? {
    return null
  }

  /**
   * Returns an answer image URI; null here.
   */
  open protected fun generateAnswerImage(): String? {
    return null
  }

  /**
   * Returns a free-text answer; null here.
   */
  open protected fun generateAnswerText(): String? {
    return null
  }

  /**
   * Does nothing unless the fragment is added and attached. The activity gets the updated page,
   * then either the feedback screen or the next page.
   */
  fun handleAnswer(updatedPage: Page, updateTime: String?) {
    if (this@BasicPageFragment.isAdded && activity != null) {
      val pageControllerInterface = activity as? PageControllerInterface
      pageControllerInterface?.let {
        it.updatePage(updatedPage)
        // Feedback is shown only when the page asks for it and isValidPage passes; otherwise the
        // activity moves to the next page.
        if (updatedPage.data?.feedback == true && updatedPage.isValidPage()) {
          it.showFeedback(updatedPage, updateTime)
        } else {
          it.moveToNextPage(updatedPage)
        }
      }
    }
  }

  /**
   * Saved state takes precedence over the arguments, so a recreated fragment resumes the page as
   * it was saved.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setValuesFromBundle(if (savedInstanceState == null) arguments else savedInstanceState)
  }

  /**
   * Pairs of number and text; AssignFragment clears it when its view is created.
   */
  val explanations: MutableList<Pair<Int, String>> = mutableListOf()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {

    return inflater.inflate(R.layout.fragment_page_basic, container, false)
  }

  /**
   * Restarts the timer if the page is not yet posted, refreshes the header for the current scroll,
   * and asks the activity to check the star state.
   */
  override fun onResume() {
    super.onResume()
    if (stopTime == 0L) {
      startTime = System.currentTimeMillis()
    }
    isImageScrolledOutofBounds()
    (requireActivity() as PagesActivity).checkStarState()
  }

  /**
   * The same three keys that setValuesFromBundle reads back.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean(ARG_IS_LAST, isLast)
    outState.putParcelable(ARG_CHAPTER, chapter)
    outState.putParcelable(ARG_PAGE, page)
  }

  /**
   * Fetches the category and opens the item of the given kind whose id matches: a profile for
   * people, or InformationItemActivity labelled "FAQ" or "Glossary". A failed fetch or an unknown
   * id does nothing.
   */
  private fun openInfoItem(categoryId: Long, informationCategoryType: InformationCategory.Type, peopleId: Long?, faqId: Long?, glossaryId: Long?) {
    infoService?.fetchCategory(categoryId.toString(), "") { response ->
      val data = response.data
      if (data != null) {
        if (informationCategoryType == InformationCategory.Type.People) {
          data.people?.firstOrNull { it.id == peopleId }?.let {
            openProfileActivity(it)
          }
        } else if (informationCategoryType == InformationCategory.Type.Faq) {
          data.faq?.firstOrNull { it.id == faqId }?.let {
            context?.let { context -> InformationItemActivity.startActivity(context, it, "FAQ") }
          }
        } else if (informationCategoryType == InformationCategory.Type.Glossary) {
          data.glossary?.firstOrNull { it.id == glossaryId }?.let {
            context?.let { context -> InformationItemActivity.startActivity(context, it, "Glossary") }
          }
        }
      }
    }
  }

  internal fun openProfileActivity(user: User) {
    context?.let {
      Intent(it, ProfileActivity::class.java).apply {

        putExtra(InformationItemActivity.ARG_USER, user)
        // "isself" is true only when the shown user is the user stored in preferences.
        putExtra("isself", user.id == userPrefs?.user?.id)
        startActivity(this)
      }
    }
  }

  companion object {

    private const val ARG_CHAPTER = "chapter"
    private const val ARG_PAGE = "page"
    private const val ARG_IS_LAST = "is_last"

    val CHILD_TAG = "child_fragment"

    /**
     * Puts the values into the arguments, which onCreate reads through setValuesFromBundle.
     */
    fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): BasicPageFragment {
      val fragment = BasicPageFragment()
      val bundle = Bundle()
      bundle.putParcelable(ARG_CHAPTER, chapter)
      bundle.putParcelable(ARG_PAGE, page)
      bundle.putBoolean(ARG_IS_LAST, isLast)
      fragment.arguments = bundle
      return fragment
    }
  }

  /**
   * Each service is taken from the context's graph on first use. An access before the fragment has
   * a context fixes the value at null.
   */
  private val storyService: StoryService? by lazy {
    context?.getGraph()?.storyService
  }

  private val infoService: InfoService? by lazy {
    context?.getGraph()?.infoService
  }

  private val userPrefs: UserPrefsInterface? by lazy {
    context?.getGraph()?.userPrefs
  }
}
