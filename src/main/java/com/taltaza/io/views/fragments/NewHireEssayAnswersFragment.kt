/*
 * Shows one new hire's course statuses as a list, with unfinished courses first, and opens the
 * essay screen when a course that has essays is tapped. The NewHire is passed in through
 * newInstance as a parcelable argument and read back in onAttach. onViewCreated then uses it to
 * fill a GenericAdapter, whose row taps come back to this fragment through onClicked. An empty
 * course list hides the list and shows a message instead.
 */
package com.taltaza.io.views.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireEssayAnswersViewHolder
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.views.activities.EssayActivity

class NewHireEssayAnswersFragment : Fragment(), GenericAdapter.ClickListener<NewHireCourseStatus> {

    /**
     * Set only in onAttach from the arguments bundle; if the fragment is built without
     * newInstance, reading it in onViewCreated throws because it was never initialised.
     */
    private lateinit var newHire: NewHire

    /**
     * Built when the fragment is constructed, with this fragment as the click listener, so every
     * row tap arrives in onClicked; its items are filled only in onViewCreated.
     */
    private val coursesStatusAdapter =
        GenericAdapter(
            { itemView -> NewHireEssayAnswersViewHolder(itemView) },
            this,
            R.layout.viewholder_new_hire_essay_answers
        )

    companion object {

        private const val ARG_NEW_HIRE = "new_hire"

        // Putting the new hire in the arguments lets it come back when the system recreates the
        // fragment, which a constructor parameter would not.
        fun newInstance(newHire: NewHire) = NewHireEssayAnswersFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_NEW_HIRE, newHire)
                }
            }
    }

    /**
     * Puts unfinished courses first, highest progress on top, then the ones at exactly 100 in
     * their input order; for progress 100, 40, 80, 100, 10 the result is 80, 40, 10, 100, 100.
     */
    private fun orderCourseStatuses(coursesStatuses: List<NewHireCourseStatus>): List<NewHireCourseStatus> {
        val coursesStatusesOrderedByProgress = coursesStatuses.filter{ it.progress != 100 }.sortedByDescending { it.progress }
        val coursesStatusesFullyCompleted = coursesStatuses.filter{ it.progress == 100 }

        // The "completed" courses are always last
        return coursesStatusesOrderedByProgress + coursesStatusesFullyCompleted
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            it.getParcelable<NewHire>(ARG_NEW_HIRE)?.let { newHire = it }
        }
    }

    override fun onClicked(item: NewHireCourseStatus) {
        // Tapping a course with null or empty essays does nothing, so only rows that have answers
        // open the essay screen.
        if (item.essays != null && item.essays!!.isNotEmpty()) {
            val intent = Intent(context, EssayActivity::class.java)
            intent.putExtra(NewHireEssayAnswersViewHolder.NEW_HIRE_COURSE_STATUS_KEY, item)
            startActivity(intent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_hire_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null course list runs neither branch, so both views stay as the layout defines them;
        // only a non-null list chooses between the message and the list.
        newHire.coursesStatus?.let { coursesStatus ->
            if (coursesStatus.isEmpty()) {
                // Set up empty info message
                this.view?.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.visibility = View.GONE
                this.view?.findViewById<TextView>(R.id.noCoursesAssignedYetMessage)?.visibility = View.VISIBLE
            } else {
                // Set up recyclerview
                this.view?.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                this.view?.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.adapter = coursesStatusAdapter
                // The statuses are ordered before they are handed over, and the adapter is then
                // told to redraw all rows.
                coursesStatusAdapter.items = orderCourseStatuses(coursesStatus)
                coursesStatusAdapter.notifyDataSetChanged()
            }
        }
    }
}
