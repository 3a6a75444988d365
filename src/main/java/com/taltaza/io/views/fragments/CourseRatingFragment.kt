/*
 * Shows a frameless, full-screen dialog that asks the user to rate the currently selected course
 * and submits that rating. Once the view exists, initLayout wires the close button and logs an
 * analytics event, then showInfo fills in the HTML description and attaches the submit handler.
 * Submitting shows the progress animation and sends the star rating through the course service. On
 * success the form is swapped for a response message and the stored course is fetched again. The
 * shown flag is set in show and cleared in onDismiss, so repeated show calls cannot add the dialog
 * twice.
 */
package com.taltaza.io.views.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spanned
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager

import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.onClick
import com.taltaza.io.graph
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextView
import com.taltaza.io.views.widgets.ThemingTextViewLight

class CourseRatingFragment : AppCompatDialogFragment(), View.OnKeyListener {

    /**
     * True from a committed show until onDismiss, and guards against adding this fragment to a
     * FragmentManager more than once.
     */
    private var shown = false

    /**
     * Resolved from the app graph on first access; lazy caches the result, so a first read made
     * while the fragment has no context leaves this null for the fragment's life.
     */
    private val userPrefs: UserPrefsInterface? by lazy { context?.let { context ->
        context.graph
    }?.userPrefs }

    companion object {
        fun newInstance() = CourseRatingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle has to run before the dialog is created, which is why it comes ahead of
        // super.onCreate; otherwise the frameless style and theme would not apply.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // set to transparent the window of this dialog fragment
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.fragment_course_rating, container, false)
        // The root view must be focusable in touch mode and hold focus to receive key events,
        // which lets onKey catch the back key.
        view?.setOnKeyListener(this)
        view?.isFocusableInTouchMode = true
        view?.requestFocus()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initLayout()
        showInfo()
    }

    private fun initLayout() {
        // setting listener to button close
        view?.findViewById<ImageView>(R.id.buttonCloseCourseCompleted)?.onClick { dismiss() }
        // The event is logged only when the graph and analytics service resolve; the elvis return
        // leaves the method early if the context is gone.
        context?.let { it.graph }?.analyticsService?.logAnalyticsEvent(context ?: return, "show_course_rating")
    }

    private fun getDescriptionSpanned(): Spanned {
        val description = getString(R.string.course_rating_description)
        // Legacy HTML mode turns the markup in the string resource into styled spans for the
        // description text.
        return HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    private fun getRatingSubmissionResponse(): String {
        return getString(R.string.course_rating_response)
    }

    private fun saveCourseRating(rating: Int) {
        // Runs only when a selected course is stored; its id is narrowed to Int for the rating
        // call.
        userPrefs?.course?.let { course ->
            context
                    ?.let { it.graph }
                    ?.courseService
                    ?.saveCourseRating(course.id.toInt(), rating) { response ->
                        if (!isAdded) return@saveCourseRating
                        // Replies that arrive after the fragment is removed are dropped by the
                        // isAdded check. Otherwise a non-null data payload counts as success, and
                        // an error payload shows a toast with its cause. In both cases the
                        // progress animation is then hidden.
                        response.data
                                ?.let {

                                    // course rating success message was sent
                                    showHideLayoutOnRatingSubmission()
                                    // Fetches the course again so the copy kept in user prefs is
                                    // replaced once the rating has been accepted.
                                    updateCourseData()

                                } ?: response.error?.let {

                        // an error happened
                        Toast.makeText(context, getString(R.string.course_rating_got_error) + response.error?.cause.toString(), Toast.LENGTH_SHORT).show()

                    }

                        // hide progress bar
                        view?.findViewById<LottieView>(R.id.progressBarCourseRating)?.visibility = View.GONE
                    }
        }

    }

    /**
     * Looks up the course by its stored id and saves the returned course as the selected one; a
     * response without data changes nothing.
     */
    private fun updateCourseData() {
        userPrefs?.course?.let { course ->
            context?.let { it.graph }?.let { graph ->
                graph.courseService?.getCourse(course.id) { response ->
                    response.data?.let { userPrefs?.saveSelectedCourse(it) }
                }
            }
        }
    }

    private fun showInfo() {
        // show message for course and description
        view?.findViewById<ThemingTextViewLight>(R.id.cardLongTextCourseRating)?.text = getDescriptionSpanned()

        // add a listener for button submit rating
        view!!.findViewById<PrimaryButtonView>(R.id.submitRatingButton).setOnClickListener {

            // show progress bar
            view?.findViewById<LottieView>(R.id.progressBarCourseRating)?.visibility = View.VISIBLE

            // RatingBar reports a float star value and toInt truncates it, so 3.5 stars are sent
            // as 3.
            val rating = view!!.findViewById<RatingBar>(R.id.ratingBar).rating.toInt()
            saveCourseRating(rating)
        }
    }

    /**
     * Hides the description, rating bar and submit button, then makes the title visible again with
     * the response text, so only that message remains.
     */
    private fun showHideLayoutOnRatingSubmission() {
        view?.findViewById<ThemingTextViewLight>(R.id.cardLongTextCourseRating)?.visibility = View.INVISIBLE
        view?.findViewById<ConstraintLayout>(R.id.ratingBarLayout)?.visibility = View.INVISIBLE
        view?.findViewById<ThemingTextView>(R.id.cardTitleCourseRating)?.visibility = View.INVISIBLE
        view?.findViewById<ThemingTextView>(R.id.cardTitleCourseRating)?.text = getRatingSubmissionResponse()
        view!!.findViewById<PrimaryButtonView>(R.id.submitRatingButton).visibility = View.INVISIBLE
        view?.findViewById<ThemingTextView>(R.id.cardTitleCourseRating)?.visibility = View.VISIBLE
    }

    /***
     * Overriding on keyboard key pressed
     * Dismiss current dialog and return to content view when back button is pressed
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            // Returning true consumes the back event, so the system does not also handle it.
            true
        } else {
            false
        }
    }

    /**
     * Adds the fragment through a plain transaction instead of the base show; a call made while
     * already shown is ignored.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (shown) return

        val transaction = manager.beginTransaction()
        transaction.add(this, tag)

        // commit runs asynchronously, but shown is set right away, so a quick second call is still
        // rejected.
        transaction.commit()
        shown = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared before super so that the dialog can be shown again after it is dismissed.
        shown = false
        super.onDismiss(dialog)
    }

}
