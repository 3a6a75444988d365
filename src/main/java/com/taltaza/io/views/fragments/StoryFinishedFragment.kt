/*
 * Shows a frameless full-screen dialog after a story ends, built from four values that newInstance
 * packs into the arguments bundle and onAttach reads back into the public fields. onViewCreated
 * first wires the close button and logs an analytics event, then fills in a random title, an HTML
 * description, the story image and a spring-scaled icon, and wires the continue and dashboard
 * buttons. Close and continue hand the hosting activity RESULT_OK with its own intent, and
 * continue first adds the follow-up story id and name as extras. The shown flag stops show from
 * adding the fragment twice until onDismiss clears it.
 */
package com.taltaza.io.views.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spanned
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.onClick
import com.taltaza.io.util.animate
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.PagesActivity
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextView
import com.taltaza.io.views.widgets.ThemingTextViewLight

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.text.HtmlCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import com.bumptech.glide.request.RequestOptions

class StoryFinishedFragment : AppCompatDialogFragment(), View.OnKeyListener {

    var finishedStoryName: String = ""
    var finishedStoryImageUrl: String = ""
    /**
     * A value of -1 means no follow-up story, since newInstance stores -1 when given a null id.
     */
    var followUpStoryId: Long = -1
    var followUpStoryName: String = ""
    private var shown = false

    // User local saved data
    private val userPrefs: UserPrefsInterface? by lazy {
        context?.let {
            getGraph(it)?.userPrefs
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.getString(ARG_FINISHED_STORY_NAME)?.let {
            finishedStoryName = it
        }
        arguments?.getString(ARG_FINISHED_STORY_IMAGE_URL)?.let {
            finishedStoryImageUrl = it
        }
        // getLong returns 0 for an absent key rather than null, so this let runs whenever
        // arguments exist; newInstance always writes the key.
        arguments?.getLong(ARG_NEXT_STORY_ID)?.let {
            followUpStoryId = it
        }
        arguments?.getString(ARG_NEXT_STORY_NAME)?.let {
            followUpStoryName = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set here, before the dialog is created, so the frameless full-screen theme
        // applies to it.
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayout()
        showInfo()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // commit is asynchronous, so a second show before the fragment is actually added would
        // otherwise queue a duplicate add.
        if (shown)
            return
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
        shown = true
    }


    override fun onDismiss(dialog: DialogInterface) {
        // Cleared so that a later show call can add the fragment again.
        shown = false
        super.onDismiss(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A transparent window background leaves only the inflated layout visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.fragment_story_finished, container,false)
        view?.run {
            // The root view must be focusable in touch mode and hold focus, or back key events
            // never reach onKey.
            setOnKeyListener(this@StoryFinishedFragment)
            isFocusableInTouchMode = true
            requestFocus()
        }
        return view
    }

    private fun initLayout() {
        view?.findViewById<ImageView>(R.id.buttonCloseStoryFinished)?.onClick {
            // Returns the activity's current intent unchanged, so no follow-up story extras are
            // added on close.
            requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
            requireActivity().supportFinishAfterTransition()
        }

        context?.let {
            // The inner context check returns from initLayout entirely if the fragment has been
            // detached by then.
            getGraph(it)?.analyticsService?.logAnalyticsEvent(context ?: return, "show_story_finished")
        }
    }

    private fun getDescriptionSpanned(): Spanned {
        // For a story named Forest this yields "<b>Forest</b> ", which fills the placeholder in
        // the completed_story format string before HTML parsing bolds it.
        val objectHTML = "<b>$finishedStoryName</b> "
        val descriptionText = String.format(getString(R.string.completed_story), objectHTML)
        return HtmlCompat.fromHtml(descriptionText, FROM_HTML_MODE_LEGACY)
    }

    private fun showInfo() {
        // getRandomId picks from 0..3, so chapter_finished_titles needs at least four entries.
        view?.findViewById<ThemingTextView>(R.id.cardTitle)?.text = getTitle(getRandomId())
        view?.findViewById<ThemingTextViewLight>(R.id.cardLongText)?.text = getDescriptionSpanned()

        view?.findViewById<ThemingTextView>(R.id.storyFinishedName)?.text = finishedStoryName

        context?.let {
            val GlideRequest = Glide.with(it)
                .load(finishedStoryImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                )
            // The !! throws if the layout has no storyFinishedImage view.
            GlideRequest.into(view?.findViewById<ImageView>(R.id.storyFinishedImage)!!)

            // X and Y springs share the same values so the icon springs evenly to full scale.
            animate(
                ctx = it,
                view = view?.findViewById(R.id.storyFinishedIcon),
                toValue = 1f,
                damping = 0.2f,
                stiffness = 200f,
                animationType = DynamicAnimation.SCALE_X
            ).start()
            animate(
                ctx = it,
                view = view?.findViewById(R.id.storyFinishedIcon),
                toValue = 1f,
                damping = 0.2f,
                stiffness = 200f,
                animationType = DynamicAnimation.SCALE_Y
            ).start()
        }

        // Show button to navigate to the next story
        view?.findViewById<ThemingTextViewLight>(R.id.followUpStoryTitle)?.text = followUpStoryName

        view?.findViewById<PrimaryButtonView>(R.id.continueStoryButton)?.onClick {
            // Add the ID of the story to the result
            val returnBundle = Bundle()
            // The argument keys double as result extra names, so the caller reads the next story
            // with the same constants.
            returnBundle.putLong(ARG_NEXT_STORY_ID, followUpStoryId)
            returnBundle.putString(ARG_NEXT_STORY_NAME, followUpStoryName)

            // putExtras merges these into the activity's existing intent, which is then passed
            // back as the result.
            requireActivity().intent.putExtras(returnBundle)

            requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
            requireActivity().supportFinishAfterTransition()
        }

        // Show button to navigate to the Dashboard
        view?.findViewById<ThemingTextViewLight>(R.id.goToDashboardStoryButton)?.onClick {
            // MainActivity is started from whatever activity hosts the dialog, but only a
            // PagesActivity host is finished afterwards.
            dismiss()
            activity?.startActivity(Intent(activity, MainActivity::class.java))
            (activity as? PagesActivity)?.finish()
        }
    }

    /**
     * Get a random number for the chapter finished
     * @return int A int between 0-3
     */
    private fun getRandomId(): Int {
        // The range is inclusive, so each of 0, 1, 2 and 3 can be returned.
        return (0..3).random()
    }

    /**
     * Get the title of the chapter finished
     * @param id The ID of the title
     * @return String
     */
    private fun getTitle(id: Int): String {
        // getRandomId never returns a negative id, so this path always indexes the array.
        return if (id > -1)
            resources.getStringArray(R.array.chapter_finished_titles)[id]
        else
            ""
    }

    // Finish the activity on the back press button
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike the close and continue buttons, this sets RESULT_OK with no intent, so no
            // follow-up story extras are returned.
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
            true
        } else {
            false
        }
    }

    companion object {
        const val ARG_FINISHED_STORY_NAME = "arg_finished_story_name"
        const val ARG_FINISHED_STORY_IMAGE_URL = "arg_finished_story_image_url"
        const val ARG_NEXT_STORY_ID = "arg_next_story_id"
        const val ARG_NEXT_STORY_NAME = "arg_next_story_name"

        fun newInstance(
            finishedStoryName: String?,
            finishedStoryImageUrl: String?,
            followUpStoryId: Long?,
            followUpStoryName: String?
        ) = StoryFinishedFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_FINISHED_STORY_NAME, finishedStoryName)
                putString(ARG_FINISHED_STORY_IMAGE_URL, finishedStoryImageUrl)
                // A null id is stored as -1, the same no-follow-up value the field starts with.
                putLong(ARG_NEXT_STORY_ID, followUpStoryId ?: -1)
                putString(ARG_NEXT_STORY_NAME, followUpStoryName)
            }
        }
    }
}
