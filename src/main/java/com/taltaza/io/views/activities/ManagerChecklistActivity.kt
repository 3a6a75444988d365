/*
 * Lists checklist items for new hires in two lists, open and completed, each grouped by
 * subcategory through a SectionedAdapter. subscribe observes the view model's checklist data,
 * orders the items by subcategory sequence and hands them to fillLists. updateTaskCounter then
 * derives the progress header from what fillLists left in the open adapter. An optional set of
 * selected user ids narrows both lists and the counter; it comes from the launch intent or saved
 * state and is replaced when the filter screen returns. Clicking an item asks the view model to
 * toggle it.
 */
package com.taltaza.io.views.activities

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.adapter.viewHolder.ManagerCheckListItemViewHolder
import com.taltaza.io.extensions.animateTo
import com.taltaza.io.extensions.observe
import com.taltaza.io.getGraph
import com.taltaza.io.models.Filters
import com.taltaza.io.models.ManagerCheckListItem
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import kotlinx.android.synthetic.main.activity_manager_checklist.*

const val ARG_CHECKLIST_FILTER_REQUEST_CODE = 31

class ManagerChecklistActivity : BaseActivity(), SectionedAdapter.ClickListener<ManagerCheckListItem> {

    /**
     * Holds unchecked items; it uses the same view holder and layouts as the completed list and
     * differs only in the final flag.
     */
    private val toDoChecklistAdapter: SectionedAdapter<ManagerCheckListItem> =
        SectionedAdapter({ itemView: View -> ManagerCheckListItemViewHolder(itemView) }, this,
            R.layout.viewholder_new_hire_checklist_item_to_do_with_profile, R.layout.viewholder_checklist_category, true)

    private val doneChecklistAdapter: SectionedAdapter<ManagerCheckListItem> =
        SectionedAdapter({ itemView: View -> ManagerCheckListItemViewHolder(itemView) }, this,
            R.layout.viewholder_new_hire_checklist_item_to_do_with_profile, R.layout.viewholder_checklist_category, false)

    /**
     * Ids of the new hires to show; null or empty means all users.
     */
    private var selectedUsers: LongArray? = null

    /**
     * Latest filter options from the observed data, passed on to the filter screen.
     */
    private var filterUsers: Filters? = null

    /**
     * Set in onCreateOptionsMenu; because it is lateinit, reading it before then throws.
     */
    private lateinit var iconItem: MenuItem

    /**
     * Completed count drawn last, used as the start value of the next counter animation.
     */
    var previousTodoCount = 0

    private val viewModel: ManagerViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance(this)).get(ManagerViewModel::class.java)
    }

    /**
     * Both adapters are rebuilt from the same full list, so an item that passes the user filter
     * lands in exactly one of them.
     */
    private fun fillLists(checklist: List<ManagerCheckListItem>) {
        if (selectedUsers?.isNotEmpty() == true) {
            toDoChecklistAdapter.items = checklist.filter { !it.checklistitem.checked && selectedUsers!!.contains(it.user.id) }
            doneChecklistAdapter.items = checklist.filter { it.checklistitem.checked && selectedUsers!!.contains(it.user.id) }
        } else {
            toDoChecklistAdapter.items = checklist.filter { !it.checklistitem.checked }
            doneChecklistAdapter.items = checklist.filter { it.checklistitem.checked }
        }
        toDoChecklistAdapter.notifyDataChanged()
        doneChecklistAdapter.notifyDataChanged()

        // The empty-state view replaces the lists when both are empty, including when the user
        // filter removes every item.
        if (toDoChecklistAdapter.items.isEmpty() && doneChecklistAdapter.items.isEmpty()) {
            nothingToSeeEmptyChecklist.visibility = View.VISIBLE
            checklistsLayout.visibility = View.GONE
        } else {
            nothingToSeeEmptyChecklist.visibility = View.GONE
            checklistsLayout.visibility = View.VISIBLE
        }
    }

    override fun onClicked(item: ManagerCheckListItem) {
        viewModel.toggleManagerCheckListItem(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_checklist)
        title = getString(R.string.new_hire_checklist_activity_name)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Must run before subscribe so that the first data arrival is already filtered by the
        // saved selection.
        getStateVars(savedInstanceState)
        val primaryColor = userPrefs.course?.theme?.getPrimaryColor(this, R.color.primary)
            ?: ContextCompat.getColor(this, R.color.primary)
        rootView?.setBackgroundColor(primaryColor)
        rootView?.background?.alpha = 25
        setLayout()
        subscribe()
        getGraph(this).analyticsService.logAnalyticsEvent(this, "new_hires_checklistscreen")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that getStateVars reads, so the selection survives recreation.
        outState.putLongArray("selectednewhires", selectedUsers)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the filter screen updates the selection; the current data
        // is then refiltered without the counter animation.
        if (requestCode == ARG_CHECKLIST_FILTER_REQUEST_CODE && resultCode == RESULT_OK) {
            getStateVars(data?.extras)
            viewModel.checkListItems.value?.checklists?.let {
                fillLists(it)
                updateTaskCounter(it, false)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_checklist_filter, menu)
        // Expects the filter icon to be the first item of the inflated menu.
        iconItem = menu.getItem(0)
        iconItem.icon = getDrawable(R.drawable.ic_filter_todos)
        setColorIcon(iconItem.icon)
        return true
    }

    private fun getStateVars(bundle: Bundle?) {
        // Launch extras take precedence over the given bundle whenever the intent has any extras;
        // the array is null when the key is absent.
        val bundleNull = intent.extras ?: bundle
        selectedUsers = bundleNull?.getLongArray("selectednewhires")
    }

    private fun setColorIcon(icon: Drawable) {
        // Tints the filter icon with the theme's contrast color, or with -1 when the course has no
        // theme.
        val primaryContrastColor = course?.theme
            ?.getPrimaryContrastColor(this, R.color.primary) ?: -1
        icon.setColorFilter(primaryContrastColor, PorterDuff.Mode.SRC_IN)
    }

    private fun setLayout() {
        // Placeholder shown until the first data arrives and updateTaskCounter replaces it.
        checkListTaskHeader?.text = "Getting tasks..."
        checkListTodo?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = toDoChecklistAdapter
            setHasFixedSize(true)
            // Nested scrolling is off for both lists, so neither takes part in a scrolling
            // parent's nested scroll.
            isNestedScrollingEnabled = false
        }
        checkListDone?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = doneChecklistAdapter
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
        }
    }

    private fun subscribe() {
        viewModel.checkListItems.observe(this) { it ->
            it?.let {
                val list = it.checklists
                filterUsers = it.filters
                // Subcategories are sorted by sequence and each id is mapped to its position, so
                // items can then be sorted by where their subcategory falls.
                val subCats = it.subCategories.sortedBy { subCat -> subCat.sequence }
                toDoChecklistAdapter.subCats = subCats
                doneChecklistAdapter.subCats = subCats
                val indexOfCategory = subCats
                    .mapIndexed { index, category -> category.id to index }
                    .toMap()
                // Example: with subcategories A (sequence 2) and B (sequence 1), B gets index 0
                // and its items come first. An item whose subcategory id is not in the map gets
                // null, which sortedBy places before all others. The sort is stable, so order
                // within a subcategory is kept.
                val sortedList = list.sortedBy { indexOfCategory[it.checklistitem.subCategoryId] }
                fillLists(sortedList)
                // The unsorted list gives the same count, because only its size and user ids are
                // read.
                updateTaskCounter(list, true)
            }
        }
        filterUsers?.let {
            iconItem.isVisible = !it.users.isNullOrEmpty()
        }
        // Starts both loads; results arrive through the observer registered above.
        viewModel.getNewHiresChecklist()
        viewModel.getNewHires("")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens the filter screen with the current filter options and selection; the result comes
        // back in onActivityResult.
        if (item.itemId == R.id.menu_item_profile) {
            val intent = Intent(this, NewHiresChecklistFilterActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("filter_users", filterUsers)
            intent.putExtra("selectednewhires", selectedUsers)
            intent.putExtras(bundle)
            startActivityForResult(intent, ARG_CHECKLIST_FILTER_REQUEST_CODE)
        } else if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    private fun updateTaskCounter(checklist: List<ManagerCheckListItem>, animateTextCounter: Boolean) {
        var checklistSize = checklist.size

        if (selectedUsers?.isNotEmpty() == true) {
            checklistSize = checklist.filter { selectedUsers!!.contains(it.user.id) }.size
        }
        val todoSize = checklistSize - (toDoChecklistAdapter.items.size)
        // The 300 ms delay applies only to the animated path, which is used for freshly observed
        // data.
        val postDelayTime = if (animateTextCounter) 300L else 0L
        progressBarChecklist?.max = (checklistSize * 100)
        rootView?.postDelayed({
            if (animateTextCounter) {
                // Animate the counter
                var animationDurationMS = if (todoSize > 0) 800 / todoSize else 300

                // Counts up from the value drawn last time, so a change from 5 to 6 animates only
                // that step.
                val counterAnimator = ValueAnimator.ofInt(previousTodoCount, todoSize)
                counterAnimator.addUpdateListener {
                    val smoothAnimationValue = it.animatedValue as Int
                    checkListTaskHeader?.text = "$smoothAnimationValue/$checklistSize Tasks completed"
                }
                counterAnimator.interpolator = LinearInterpolator()
                counterAnimator.duration = animationDurationMS.toLong()
                counterAnimator.start()
            } else {
                checkListTaskHeader?.text = "$todoSize/$checklistSize Tasks completed"
            }
            progressBarChecklist.animateTo(todoSize * 100, 400)
            // Recorded after drawing so that the next animation starts from this value.
            previousTodoCount = todoSize
        }, postDelayTime)
    }
}
