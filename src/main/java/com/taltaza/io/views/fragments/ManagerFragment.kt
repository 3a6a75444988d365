/*
 * Shows the manager home screen: a course-tinted background, an optional company logo and
 * background image, and cards that each open another screen, some logging an analytics event
 * first. Course and organization data come from the user preferences in the app graph, read once
 * through a lazy property. A first-time manager tutorial is launched and then marked as seen
 * through the view model. This happens either when the view of a manager-only instance is created
 * or when the fragment becomes visible to the user.
 */
package com.taltaza.io.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.onClick
import com.taltaza.io.getGraph
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.viewmodel.MainViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.ManagerChecklistActivity
import com.taltaza.io.views.activities.MyIntroductionActivity
import com.taltaza.io.views.activities.NewHiresListActivity
import com.taltaza.io.views.activities.TipsAndTricksActivity
import com.taltaza.io.views.activities.TutorialActivity
import com.taltaza.io.views.activities.TutorialType
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class ManagerFragment : Fragment() {

    /**
     * Built on first access with a factory that needs the context, so it must only be touched once
     * the fragment is attached, since requireContext throws otherwise.
     */
    private val viewModel: MainViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory.getInstance(requireContext())
        ).get(MainViewModel::class.java)
    }

    /**
     * Resolved once on first access and cached by lazy; if there is no context at that moment the
     * cached value stays null, and every course or organization check below takes its null branch.
     */
    val userPrefs: UserPrefsInterface? by lazy { context?.getGraph()?.userPrefs }

    /**
     * Called from both onViewCreated and setUserVisibleHint, so the seen flag is what stops the
     * tutorial opening twice.
     */
    private fun checkIfTutorialIsNeeded() {
        val userHasSeenTutorial = viewModel.hasUserSeenTutorial(TutorialType.Manager)
        // A missing preferences object, organization or flag compares unequal to true, so the
        // tutorial shows only when the organization explicitly enables it.
        val shouldShowManagerTutorial =
            userPrefs?.organization?.showManagerTutorial == true
        if (shouldShowManagerTutorial && !userHasSeenTutorial) {
            startActivity(Intent(requireContext(), TutorialActivity::class.java).apply {
                TutorialActivity(TutorialType.Manager)
            })
            // Marked seen right after launching rather than when the tutorial ends, so leaving it
            // early still counts as seen.
            viewModel.setUserHasSeenTutorial(true, TutorialType.Manager)
        }
    }

    companion object {
        /**
         * Only this factory sets isManagerOnly; a fragment created any other way keeps false and
         * skips the tutorial check in onViewCreated.
         */
        fun newInstance(isManagerOnly: Boolean = false): ManagerFragment {
            val fragment = ManagerFragment()
            fragment.isManagerOnly = isManagerOnly
            return fragment
        }
    }

    private var isManagerOnly = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val course = userPrefs?.course

        // Tint the root background with the course colour at low opacity
        context?.apply {
            // Falls back to the app primary colour when there is no course or theme.
            val color = course?.theme?.getPrimaryColor(this, R.color.primary)
                ?: ContextCompat.getColor(this, R.color.primary)
            view.findViewById<ConstraintLayout>(R.id.rootView)?.setBackgroundColor(color)
            // Alpha runs from 0 to 255, so 25 leaves the colour at roughly a tenth of full
            // opacity.
            view.findViewById<ConstraintLayout>(R.id.rootView)?.background?.alpha = 25
        }

        // The logo view is only made visible here; with no logo it keeps its layout visibility
        // unless the both-missing branch below hides it.
        if (course?.companyLogo != null) {
            view.findViewById<AppCompatImageView>(R.id.logoManager).visibility =
                View.VISIBLE
            Glide.with(requireContext())
                .load(GlideUrlWithQueryParameter(course.companyLogo))
                .apply(RequestOptions().placeholder(R.drawable.placeholder_image))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view.findViewById<ImageView>(R.id.logoManager))
        }
        if (course?.backgroundUrl != null) {
            Glide.with(requireContext()).load(GlideUrlWithQueryParameter(course.backgroundUrl))
                .apply(RequestOptions().placeholder(R.drawable.placeholder_image))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view.findViewById<ImageView>(R.id.backgroundImageView))
        }
        // Both images are hidden only when both URLs are missing, including when there is no
        // course at all; if only one is present, the other view keeps its layout visibility.
        if (course?.companyLogo == null && course?.backgroundUrl == null) {
            view.findViewById<AppCompatImageView>(R.id.backgroundImageView)?.visibility =
                View.GONE
            view.findViewById<AppCompatImageView>(R.id.logoManager)?.visibility =
                View.GONE
        }

        // Cards are looked up with safe calls, so a layout without a given card simply gets no
        // listener.
        view.findViewById<CardView>(R.id.newHireListButton)
            ?.setOnClickListener {
                requireContext().getGraph().analyticsService.logAnalyticsEvent(
                    context = requireContext(),
                    event = "open_new_hire_checklist"
                )
                startActivity(Intent(requireContext(), NewHiresListActivity::class.java))
            }
        view.findViewById<CardView>(R.id.myIntroductionButton)
            ?.setOnClickListener { startActivity(Intent(requireContext(), MyIntroductionActivity::class.java)) }
        view.findViewById<CardView>(R.id.tipsAndTricksButton)
            ?.setOnClickListener {
                requireContext().getGraph().analyticsService.logAnalyticsEvent(
                    context = requireContext(),
                    event = "open_tips_and_tricks"
                )
                startActivity(Intent(requireContext(), TipsAndTricksActivity::class.java))
            }
        view.findViewById<CardView>(R.id.tutorialButton)?.onClick {
            requireContext().getGraph().analyticsService.logAnalyticsEvent(
                context = requireContext(),
                event = "see_tutorial"
            )
            startActivity(Intent(requireContext(), TutorialActivity::class.java).apply {
                TutorialActivity(TutorialType.Manager)
            })
        }
        view.findViewById<CardView>(R.id.managerCheckListButton)?.apply {
            isVisible = true
        }
        view.findViewById<CardView>(R.id.managerCheckListButton)
            ?.onClick {
                startActivity(
                    Intent(
                        requireContext(),
                        ManagerChecklistActivity::class.java
                    )
                )
            }

        // Manager-only instances check on creation; others rely on the visibility callback below.
        if (isManagerOnly) {
            checkIfTutorialIsNeeded()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // isAdded guards the requireContext calls inside the check, which would throw while the
        // fragment is detached.
        if (isVisibleToUser && isAdded) {
            checkIfTutorialIsNeeded()
        }
    }
}
