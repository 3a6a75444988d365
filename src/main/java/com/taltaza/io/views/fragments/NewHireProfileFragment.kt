/*
 * Shows a read-only profile screen for one NewHire. newInstance stores the hire in the fragment
 * arguments, onAttach reads it into the newHire field, and onViewCreated then fills the view from
 * that field. This order matters: the view code reads newHire, so a fragment built without the
 * argument fails at its first access of the unset lateinit field. Each optional contact or date
 * field controls whether its own group is shown. Tapping the email group starts an email and logs
 * an analytics event.
 */
package com.taltaza.io.views.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.taltaza.io.R
import com.taltaza.io.extensions.callSkype
import com.taltaza.io.extensions.openUrlIntent
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getGraph
import com.taltaza.io.models.NewHire
import com.taltaza.io.util.getAssignedDaysTextWithoutLabel
import com.taltaza.io.util.sendEmailToUser
import kotlinx.android.synthetic.main.fragment_new_hire_profile.*
import org.joda.time.DateTime

/**
 * A simple [Fragment] subclass.
 * Use the [NewHireProfileFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NewHireProfileFragment : Fragment() {
    /**
     * Set only in onAttach from the "new_hire" argument, and read by every view method below.
     */
    private lateinit var newHire: NewHire

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_hire_profile, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before onCreateView, so newHire is ready by the time onViewCreated fills the view.
        arguments?.let{
            it.getParcelable<NewHire>(ARG_NEW_HIRE)?.let { hire ->
                newHire = hire
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each social button gets a click handler and is made visible only when its link is
        // non-null.
        newHire.linkedinUrl?.let { linkedinLink ->
            buttonLinkedin.setOnClickListener{
                requireActivity().openUrlIntent(linkedinLink, view)
            }
            buttonLinkedin.visibility = VISIBLE
        }
        newHire.skype?.let { skypeLink ->
            buttonSkype.setOnClickListener{
                callSkype(skypeLink)
            }
            buttonSkype.visibility = VISIBLE
        }
        fillFields()
    }

    /**
     * Fills the text fields from newHire and shows or hides each group according to whether its
     * value is present.
     */
    private fun fillFields() {
        // Jobtitle
        if (!newHire.jobTitle.isNullOrEmpty()) {
            // A null or empty title leaves jobTitle with its layout text, yet the role row below
            // is still shown.
            jobTitle.text = newHire.jobTitle
        }
        layoutRole.visibleOrGone(true)

        // new hire's email
        newHire.email?.let {
            emailGroup.visibleOrGone(true)
            newHireEmail.text = it
            emailGroup.setOnClickListener{
                sendEmailToNewHire()
            }
        }

        // first day
        newHire.userFirstDay?.let {
            // The stored value's millisecond time goes through a Joda DateTime to a local date, so
            // a hire starting on the third of March 2024 shows as "03/03/2024".
            firstDay.text = DateTime(it.time).toLocalDate().toString("dd/MM/yyyy")
            firstDayGroup.visibility = VISIBLE
        } ?: kotlin.run {
            // The group and the field are both hidden, so neither takes up space when there is no
            // start date.
            firstDayGroup.visibility = GONE
            firstDay.visibility = GONE
        }

        // assigned when
        newHire.assignedWhen?.let {
            assignedWhenGroup.visibleOrGone(true)
            // If the fragment has no context at this point, the safe call yields null and the text
            // is cleared.
            newHireAssignedWhen.text = context?.getAssignedDaysTextWithoutLabel(it)
        } ?: run { assignedWhenGroup.visibleOrGone(false) }
    }

    @SuppressLint("WrongConstant")
    fun sendEmailToNewHire() {
        // Does nothing when the hire has no email or the fragment is detached from its activity;
        // otherwise it passes the two empty strings through unchanged.
        newHire.email?.let { email ->
            activity?.let {ctx ->
                sendEmailToUser(
                    email,
                    "",
                    "",
                    ctx
                )
                // The event is logged right after the email call, on the same activity.
                ctx.getGraph().analyticsService.logAnalyticsEvent(ctx, "emailed_a_colleague")
            }

        }
    }

    companion object {
        private const val ARG_NEW_HIRE = "new_hire"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment NewHireProfileFragment.
         */
        fun newInstance(newHire: NewHire) =
            NewHireProfileFragment().apply {
                // Keeping the hire in arguments rather than a field lets it be restored when the
                // system recreates the fragment.
                arguments = Bundle().apply {
                    putParcelable(ARG_NEW_HIRE, newHire)
                }
            }
    }
}
