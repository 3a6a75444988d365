/*
 * Shows a course's checklist as two lists, to-do items and done items, using the
 * NewHireCourseStatus parcelable from the intent. onCreate sets up the toolbar, tints both section
 * circles with the theme's contrast colour when a course theme exists, and hands the checklist and
 * course name to loadChecklistItems. That method splits the items by their checked flag, hides any
 * group that ends up empty and binds each remaining group to its own adapter.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireChecklistViewHolder
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.models.ChecklistResponse
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.getContrastColor
import kotlinx.android.synthetic.main.activity_new_hire_checklist.*

class NewHireCheckListActivity : BaseActivity() {

    // Both adapters inflate the same layout and take no click listener; only the boolean given to
    // the view holder tells to-do rows apart from done rows.
    private val toDoChecklistAdapter: GenericAdapter<CheckListItem> =
        GenericAdapter(
            { itemView -> NewHireChecklistViewHolder(itemView, true) },
            null,
            R.layout.viewholder_new_hire_checklist_item_to_do
        )

    private val doneChecklistAdapter: GenericAdapter<CheckListItem> =
        GenericAdapter(
            { itemView -> NewHireChecklistViewHolder(itemView, false) },
            null,
            R.layout.viewholder_new_hire_checklist_item_to_do
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_hire_checklist)

        val extras = intent.extras ?: null
        // A missing extra gives null here, and then loadChecklistItems only sets an empty course
        // name.
        val newHireCourseStatus: NewHireCourseStatus? =
            extras?.getParcelable(ARG_NEW_HIRE_COURSE_STATUS)

        title = getString(R.string.new_hire_checklist)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val course = userPrefs.course
        // Without a course theme, the circles keep the colour set in their layout.
        course?.theme?.let {
            val contrastColor = it.getContrastColor(this, R.color.contrast)
            doneCircle?.setColorFilter(contrastColor)
            toDoCircle?.setColorFilter(contrastColor)
        }
        loadChecklistItems(newHireCourseStatus?.checklists, newHireCourseStatus?.name.orEmpty())
    }

    // The empty body replaces BaseActivity's handler, so this screen takes no action on API
    // errors.
    override fun onApiError(error: Exception) {
    }

    private fun loadChecklistItems(checklists: ChecklistResponse?, courseNameValue: String) {
        courseName?.text = courseNameValue
        // With a null or empty checklist, neither group is hidden and neither list gets an
        // adapter.
        if (checklists != null && checklists.checklists.isNotEmpty()) {
            // Checked items go to the done list, the rest to the to-do list
            val (doneItems, toDoItems) = checklists.checklists.partition { it.checked }

            // The whole group is hidden, not just the list, so no empty section header is left on
            // screen.
            if (toDoItems.isEmpty()) {
                toDoGroup?.visibility = View.GONE
            } else {
                toDoList?.setHasFixedSize(true)
                toDoList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                toDoList?.adapter = toDoChecklistAdapter
                toDoChecklistAdapter.setItems(toDoItems)
                toDoChecklistAdapter.notifyDataSetChanged()
            }
            if (doneItems.isEmpty()) {
                doneGroup?.visibility = View.GONE
            } else {
                doneList?.setHasFixedSize(true)
                doneList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                doneList?.adapter = doneChecklistAdapter
                doneChecklistAdapter.setItems(doneItems)
                doneChecklistAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * Intent key under which callers must put the NewHireCourseStatus parcelable.
         */
        const val ARG_NEW_HIRE_COURSE_STATUS = "new_hire_course_status"
    }
}
