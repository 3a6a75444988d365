/*
 * Shows one new hire's course checklists in a vertical list, or a message when there is nothing to
 * show. The new hire is passed as a parcelable argument by newInstance, unpacked in onAttach and
 * read in onViewCreated, so the fragment must be built through newInstance.
 */
package com.taltaza.io.views.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireCourseChecklistViewHolder
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus

class NewHireChecklistFragment : Fragment() {

    companion object {
        const val ARG_NEW_HIRE = "new_hire"

        fun newInstance(newHire: NewHire): NewHireChecklistFragment {
            val fragment = NewHireChecklistFragment()
            val args = Bundle()
            args.putParcelable(ARG_NEW_HIRE, newHire)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned in onAttach only when the argument is present; without it, reading the property in
     * onViewCreated throws because it was never initialized.
     */
    private lateinit var newHire: NewHire

    private val courseChecklistAdapter =
        GenericAdapter<NewHireCourseStatus>(
            ::NewHireCourseChecklistViewHolder,
            null,
            R.layout.viewholder_new_hire_course_checklist
        )

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.getParcelable<NewHire>(ARG_NEW_HIRE)?.let {
            newHire = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_hire_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When coursesStatus is null, no branch runs and both views keep their layout visibility.
        newHire.coursesStatus?.let { coursesStatus ->
            if (coursesStatus.isEmpty()) {
                view.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.isVisible = false
                view.findViewById<TextView>(R.id.noChecklistsAssignedYetMessage)?.isVisible = true
            } else if (coursesStatus.any { it.checklists?.checklists?.isNotEmpty() == true }) {
                view.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.layoutManager =
                    LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                view.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.adapter =
                    courseChecklistAdapter
                courseChecklistAdapter.setItems(coursesStatus.filter {
                    it.checklists?.checklists?.isNotEmpty() == true
                })
                courseChecklistAdapter.notifyDataSetChanged()
            } else {
                view.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.isVisible = false
                view.findViewById<TextView>(R.id.noChecklistsAssignedYetMessage)?.isVisible = true
            }
        }
    }


}
