/*
 * Lists one new hire's course progress and opens a stories screen for the course tapped. Setup
 * mirrors the profile fragment: newInstance puts the hire into the arguments and onAttach reads it
 * back. onViewCreated then sorts the course statuses and hands them to a GenericAdapter whose
 * click listener is this fragment. Tapping an item passes the course status and hire id to
 * NewHireStoriesActivity.
 */
package com.taltaza.io.views.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireCourseStatusViewHolder
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.views.activities.NewHireStoriesActivity
import kotlinx.android.synthetic.main.fragment_new_hire_progress.*

/**
 * A simple [Fragment] subclass.
 * Use the [NewHireProgressFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class NewHireProgressFragment : Fragment(), GenericAdapter.ClickListener<NewHireCourseStatus> {

    private lateinit var newHire: NewHire
    // Built when the fragment is constructed, with this fragment as its click listener, so taps
    // reach onClicked.
    private var coursesStatusAdapter = GenericAdapter<NewHireCourseStatus>(
        holderGenerator = { itemView -> NewHireCourseStatusViewHolder(itemView) },
        clickListener = this,
        layoutIdRes = R.layout.viewholder_new_hire_course_status
    )


    // Unfinished courses come first, ordered by progress from highest to lowest, followed by the
    // finished ones in their original order. For example, progress values 100, 30, 80, 100 and 0
    // become 80, 30, 0, 100 and 100.
    private fun orderCourseStatuses(coursesStatuses: List<NewHireCourseStatus>): List<NewHireCourseStatus> {
        val notCompletedCourseStatuses: List<NewHireCourseStatus> = coursesStatuses.filter { it.progress != 100 }.sortedByDescending { it.progress }
        val completedCourseStatuses: List<NewHireCourseStatus> = coursesStatuses.filter { it.progress == 100 }

        return notCompletedCourseStatuses + completedCourseStatuses
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let{
            it.getParcelable<NewHire>(ARG_NEW_HIRE)?.let { hire ->
                newHire = hire
            }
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
        // A null list returns early and leaves the layout as inflated, while an empty list shows
        // the no-courses message instead.
        val coursesStatus = newHire.coursesStatus ?: return
        
        if (coursesStatus.isEmpty()) {
            coursesInfoRecyclerView.visibility = GONE
            noCoursesAssignedYetMessage.visibility = VISIBLE
            return
        }

        coursesInfoRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        coursesInfoRecyclerView.adapter = coursesStatusAdapter
        // Items are set only after the adapter is attached, and notifyDataSetChanged redraws the
        // list.
        coursesStatusAdapter.setItems(orderCourseStatuses(coursesStatus))
        coursesStatusAdapter.notifyDataSetChanged()
    }

    override fun onClicked(item: NewHireCourseStatus) {
        val storiesIntent = Intent(context, NewHireStoriesActivity::class.java)
        storiesIntent.putExtra(NewHireCourseStatusViewHolder.NEW_HIRE_COURSE_STATUS_KEY, item)
        // The hire id travels with the tapped status, so the stories screen knows whose progress
        // it shows.
        storiesIntent.putExtra("new_hire_id", newHire.id)
        startActivity(storiesIntent)
    }

    companion object {
        private const val ARG_NEW_HIRE = "new_hire"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment NewHireProgressFragment.
         */
        fun newInstance(newHire: NewHire) =
            NewHireProgressFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_NEW_HIRE, newHire)
                }
            }
    }
}
