/*
 * Shows one information item as a title, an HTML description with tappable glossary markers, and
 * an optional image. The item is passed as a parcelable argument through newInstance, read in
 * onCreate, and drawn in onViewCreated. Markers in the description are rewritten into glossary
 * tags before HtmlTextView renders them. A tap on a tag reaches onClick, which finds a matching
 * direct link and, when it carries story, chapter and page ids, fetches stories and chapters
 * before starting PagesActivity. A tap on a loaded image opens a full-screen viewer with a fade
 * animation.
 */
package com.taltaza.io.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment

import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.models.Info
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.util.ARG_INFORMATION_CATEGORY
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.activities.FullScreenImageActivity
import com.taltaza.io.views.activities.PagesActivity
import com.taltaza.io.views.fragments.pages.GlossaryTagListener
import com.taltaza.io.views.widgets.ThemingTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class InformationCategoryDetailFragment : Fragment(), GlossaryTagListener {
    /**
     * Stays null when the argument is missing, and then onViewCreated draws nothing beyond the
     * theme colours.
     */
    var infoItem: Info.InfoItem? = null

    companion object {
        const val ARG_IS_VISITING = "is_visiting"
        const val ARG_OPEN_PAGE = "open_page"

        /**
         * Stores the item under ARG_INFORMATION_CATEGORY, the same key getStateVars reads back in
         * onCreate.
         */
        fun newInstance(infocat: Info.InfoItem): InformationCategoryDetailFragment =
            InformationCategoryDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_INFORMATION_CATEGORY, infocat)
                }
            }
    }

    private fun getStateVars() {
        infoItem = arguments?.getParcelable(ARG_INFORMATION_CATEGORY)
    }

    /**
     * Builds the intent and animation once and only attaches them as the image's click listener,
     * so it needs the view to exist and is called from onViewCreated after the image load starts.
     */
    private fun openFullImageScreen() {
        val intent = Intent(
            requireContext(),
            FullScreenImageActivity::class.java,
        ).apply {
            putExtra(FullScreenImageActivity.ARG_IMAGE_URI, infoItem?.imageUrl.toString())
        }

        val options =
            ActivityOptionsCompat
                .makeCustomAnimation(
                    requireActivity(),
                    R.anim.abc_fade_in,
                    R.anim.abc_fade_out,
                ).toBundle()

        requireView()
            .findViewById<AppCompatImageView>(R.id.information_category_detail_image)
            .setOnClickListener {
                requireActivity().startActivity(intent, options)
            }
    }

    /**
     * Runs two chained asynchronous fetches: stories for the user's course, then chapters for
     * storyId. It stops silently if there is no course id, no data, no matching chapter, or the
     * fragment has lost its context by the time a callback runs.
     */
    private fun openPage(
        storyId: Long,
        chapterId: Long,
        pageId: Long,
    ) {
        val courseId =
            context?.let { context ->
                context.getGraph()?.userPrefs?.course?.id
            }
        courseId?.let { cid ->
            context?.getGraph()?.storyService?.fetchStories(cid) {
                it.data?.let { storyList ->
                    val story = storyList.find { it.id == storyId }
                    context?.getGraph()?.storyService?.fetchChapters(storyId) { r ->
                        r.data?.let { chapterList ->
                            val chapter = chapterList.find { it.id == chapterId } ?: return@let
                            context?.let { context ->
                                val intent =
                                    Intent(context, PagesActivity::class.java).apply {
                                        putExtra("active_chapter", chapter)
                                        // The story lookup result is not checked, so this extra
                                        // can be null when storyId is absent from the list.
                                        putExtra("active_story", story)
                                        putExtra(ARG_OPEN_PAGE, pageId)
                                        putExtra(ARG_IS_VISITING, true)
                                    }
                                context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    // Turns "pl(id):text:pl" markers into "<glossary>text</glossary>"
    private fun prepareTagsForPage(description: String): String {
        // Matches "pl(digits):text:pl", where text may contain only ASCII letters, digits, dots
        // and whitespace.
        val glossaryRegex = "(pl\\(\\d+\\):[a-zA-Z0-9.\\s]*:pl)".toRegex()

        return glossaryRegex
            .findAll(description)
            .fold(description to 0) { acc, matchResult ->
                var updated = acc.first
                var offset = acc.second
                val original = description.substring(matchResult.range)
                val range =
                    IntRange(
                        matchResult.range.first + offset,
                        matchResult.range.last + offset,
                    )
                // Removes the "pl(id):" prefix and the ":pl" suffix from the current span, leaving
                // only the visible text inside the tag.
                val replaceWith =
                    "<glossary>${"(pl\\(\\d+\\):)"
                        .toRegex()
                        .replace(updated.substring(range), "")
                        .replace(":pl", "")}</glossary>"
                updated = updated.replaceRange(range, replaceWith)
                offset += (replaceWith.length - original.length)
                Pair(updated, offset)
            }.first
    }

    /**
     * Receives the tag's inner text and compares it with replaceWith in the description links and
     * then in the answer links. Both checks run, so a text present in both lists calls openPage
     * twice.
     */
    override fun onClick(text: String) {
        infoItem?.directLinks?.let { directLinks ->
            directLinks.description?.firstOrNull { it.replaceWith == text }?.let {
                // A link opens a page only when all three ids are present.
                if (it.storyId != null && it.chapterId != null && it.pageId != null) {
                    openPage(it.storyId, it.chapterId, it.pageId)
                }
            }
        }

        infoItem?.directLinks?.let { directLinks ->
            directLinks.answer?.firstOrNull { it.replaceWith == text }?.let {
                if (it.storyId != null && it.chapterId != null && it.pageId != null) {
                    openPage(it.storyId, it.chapterId, it.pageId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getStateVars()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_information_category_detail, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The contrast colour is applied to the content's links and the header text. If the
        // activity is gone, the early return exits all of onViewCreated and skips rendering.
        activity?.getCourseTheme()?.let { courseTheme ->
            val contrastTextColor =
                courseTheme.getContrastTextColor(
                    activity ?: return,
                    R.color.contrastOnWhite,
                )

            view
                .findViewById<ThemingTextView>(R.id.information_category_detail_content)
                ?.setLinkTextColor(contrastTextColor)

            view
                .findViewById<ThemingTextView>(R.id.information_category_detail_header)
                ?.setTextColor(contrastTextColor)
        }

        infoItem?.let {
            requireView().findViewById<ThemingTextView>(R.id.information_category_detail_header).text =
                it.title
            // Registers the listener on the same view that receives the HTML, so glossary taps in
            // the rendered text reach onClick.
            requireView()
                .findViewById<HtmlTextView>(R.id.information_category_detail_content)
                ?.setGlossaryTagClickListener(this)
            // A null description becomes an empty string, which has no matches and renders as
            // empty.
            val description = prepareTagsForPage(it.description ?: "")
            requireView()
                .findViewById<HtmlTextView>(R.id.information_category_detail_content)
                ?.setHtmlText(description)
            // The image view is shown only when a URL exists. The placeholder covers both the
            // loading time and a failed load.
            if (infoItem!!.imageUrl != null) {
                view?.findViewById<AppCompatImageView>(R.id.information_category_detail_image)?.visibility =
                    View.VISIBLE
                Glide
                    .with(requireContext())
                    .load(GlideUrlWithQueryParameter(infoItem!!.imageUrl))
                    .apply(
                        RequestOptions()
                            .placeholder(
                                R.drawable.placeholder_image,
                            ).error(R.drawable.placeholder_image),
                    ).transition(
                        DrawableTransitionOptions
                            .withCrossFade(),
                    ).into(
                        requireView().findViewById<AppCompatImageView>(R.id.information_category_detail_image),
                    )

                // Attaches the full-screen click handler only in this branch, so an item with no
                // image has no handler.
                openFullImageScreen()
            }
        }
    }
}
