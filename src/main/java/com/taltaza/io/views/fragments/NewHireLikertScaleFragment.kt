/*
 * Lists the new hire's courses that have at least one Likert scale and opens the Likert scale
 * screen for a tapped course. The new hire arrives through newInstance as a parcelable argument
 * and is read in onAttach. onViewCreated then filters the courses and either fills the
 * GenericAdapter, whose taps return through onClicked, or shows an empty-list message. It inflates
 * the same layout as the essay answers list.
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
import com.taltaza.io.adapter.viewHolder.NewHireLikertScaleViewHolder
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.views.activities.NewHireLikertScaleActivity

class NewHireLikertScaleFragment : Fragment(), GenericAdapter.ClickListener<NewHireCourseStatus>{
    /**
     * Assigned in onAttach only when the arguments hold a new hire, so the fragment must come from
     * newInstance before onViewCreated reads it.
     */
    private lateinit var newHire: NewHire

    /**
     * Row taps come back to onClicked because this fragment is passed in as the listener.
     */
    private val courseChecklistAdapter =
        GenericAdapter(
            { itemView -> NewHireLikertScaleViewHolder(itemView) },
            this,
            R.layout.viewholder_new_hire_course_checklist
        )

    companion object {

        private const val ARG_NEW_HIRE = "new_hire"

        fun newInstance(newHire: NewHire) = NewHireLikertScaleFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_NEW_HIRE, newHire)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            it.getParcelable<NewHire>(ARG_NEW_HIRE)?.let { newHire = it }
        }
    }

    override fun onClicked(item: NewHireCourseStatus) {

        // Unlike the essay list, every tap opens the screen, passing the course status under the
        // key new_hire_likert_scale. The activity is started through the context, so nothing
        // happens if the fragment is detached and the context is null.
        val intent = Intent(context, NewHireLikertScaleActivity()::class.java)
        intent.putExtra("new_hire_likert_scale", item)
        context?.startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_hire_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A course counts only when likertScales is non-null and non-empty; a null coursesStatus
        // skips both branches and leaves the views as the layout sets them.
        newHire.coursesStatus?.filter{it.likertScales != null && it.likertScales.isNotEmpty()}?.let { coursesStatus ->
            if (coursesStatus.isEmpty()) {
                // Set up empty info message
                this.view?.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.visibility = View.GONE
                this.view?.findViewById<TextView>(R.id.noChecklistsAssignedYetMessage)?.visibility = View.VISIBLE
                // The message text is set in code here, so the shown text is the
                // search_this_list_is_empty string whatever the layout holds.
                this.view?.findViewById<TextView>(R.id.noChecklistsAssignedYetMessage)?.text = getString(R.string.search_this_list_is_empty)
            } else {
                // Set up recyclerview
                this.view?.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                this.view?.findViewById<RecyclerView>(R.id.coursesInfoRecyclerView)?.adapter = courseChecklistAdapter
                // Only courses with at least one Likert scale are listed. The empty check above
                // looks at this same filtered list, so if no course has scales the message is
                // shown instead.
                courseChecklistAdapter.items = coursesStatus.filter{it.likertScales != null && it.likertScales.isNotEmpty()}
                courseChecklistAdapter.notifyDataSetChanged()
            }
        }
    }
}
