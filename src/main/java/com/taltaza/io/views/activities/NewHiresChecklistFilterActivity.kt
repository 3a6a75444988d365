/*
 * Lets the user pick new hires to filter a checklist by, from a Filters list passed in the intent,
 * and returns the chosen ids. The full list comes from ARG_FILTER_USER and any earlier picks from
 * ARGSELECTEDNEWHIRES. subscribe marks those users selected and fills the adapter. Typing in the
 * search box asks ManagerViewModel for matches, and the newHires observer narrows the shown rows
 * to users whose ids came back. Taps flip the selected flag on the shared filterUsers entries, so
 * picks survive searches. The confirm menu item returns every selected id with RESULT_OK.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireChecklistFilterViewHolder
import com.taltaza.io.getGraph
import com.taltaza.io.models.FilterUser
import com.taltaza.io.models.Filters
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView

class NewHiresChecklistFilterActivity:BaseActivity(),GenericAdapter.ClickListener<FilterUser>{

    /**
     * Latest search text, replaced on every text change before the search runs.
     */
    private var queryString: String = ""
    /**
     * Ids to mark as selected when subscribe runs; null after the remove-filter button is pressed.
     */
    private var selectedUsers: LongArray? =null
    /**
     * The one list whose selected flags hold the selection; the adapter shows either all of it or
     * a searched subset.
     */
    private var filterUsers: Filters? =null
    /**
     * Passes this activity as the click listener, so row taps reach onClicked.
     */
    private var confirmedAdapter = GenericAdapter({ NewHireChecklistFilterViewHolder(it) },
        this@NewHiresChecklistFilterActivity, R.layout.viewholder_manager_checklist_new_hire
    )
    /**
     * Built on first access, which is the newHires observer set up in onCreate.
     */
    private val viewModel: ManagerViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance(this)).get(ManagerViewModel::class.java)
    }
    private var firstSearch = true

    private lateinit var iconItem: MenuItem


    companion object {
        const val ARG_FILTER_USER = "filter_users"
    }

    /**
     * Nothing is returned here; results arrive through viewModel.newHires, observed in onCreate.
     */
    private fun fillList(queryString: String) {
        viewModel.getNewHires(queryString)
    }

    override fun onApiError(error: Exception) {
    }

    /**
     * Called only from onActivityResult and replaces selectedUsers only; the users' selected flags
     * are not touched here.
     */
    private fun getStateVars(bundle: Bundle?) {
        // The given bundle wins over the launching intent's extras whenever it is present.
        val savedState = bundle ?: intent.extras
        selectedUsers = savedState?.getLongArray(ARGSELECTEDNEWHIRES)
    }

    private fun initSearch() {

        findViewById<EditText?>(R.id.searchEditText)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                this@NewHiresChecklistFilterActivity.queryString = s.toString()
                fillList(queryString)
            }

            override fun afterTextChanged(s: Editable?) {
                this@NewHiresChecklistFilterActivity.getGraph().analyticsService.logAnalyticsEvent(
                    this@NewHiresChecklistFilterActivity,
                    "user_search_bar"
                )
            }
        })
    }


    /**
     * Reloads the preselected ids only for request code 31 when it comes back with RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 31 && resultCode == Activity.RESULT_OK) {
            getStateVars(data?.extras)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    /**
     * Tints the menu icon with the course theme's contrast color, or a fixed color when there is
     * no theme; SRC_IN keeps the icon's shape and replaces its colors.
     */
    private fun setColorIcon(iconItem: Drawable) {
        val course = this.course
        val colorForActionBar = if (course?.theme != null) {
            course.theme!!.getPrimaryContrastColor(
                this, R.color.primary)
        } else {
            -0x1
        }
        iconItem.setColorFilter(colorForActionBar, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Example: selectedUsers [3, 7] and users with ids 3 and 5 mark user 3, skip 7 because no user
     * has it, and show both rows. Flags are only set, never cleared, here.
     */
    private fun subscribe() {
        if (filterUsers?.users.isNullOrEmpty().not()) {
            // mark the users that were already chosen
            this.selectedUsers?.forEach {
                filterUsers?.users?.firstOrNull { user -> user.id == it }?.selected = true
            }
            // The non-empty check above guarantees users is not null here.
            confirmedAdapter.setItems(filterUsers?.users!!)
            confirmedAdapter.notifyDataSetChanged()
            this.findViewById<RecyclerView>(R.id.newHiresList)?.visibility = View.VISIBLE
        } else {
            this.findViewById<RecyclerView>(R.id.newHiresList)?.visibility = View.GONE
        }
        // The loader is hidden whether or not there are rows to show.
        findViewById<LottieView?>(R.id.newHiresLoader)?.visibility = View.GONE
    }

    /**
     * The match is by id against filterUsers, so the flag changes on the shared entry even while a
     * search shows only a subset. Example: a tapped user with selected false becomes true, and a
     * second tap clears it.
     */
    override fun onClicked(item: FilterUser) {
        filterUsers?.users?.firstOrNull { it.id == item.id }?.let {
            it.selected = !item.selected
            confirmedAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hires_list_filter)
        setTitle(getString(R.string.new_hire_filter))
        val toolbar =
            findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Theme primary color when the course has a theme, otherwise the app's primary color
        // resource.
        val toolbarBackColor = userPrefs.course?.theme?.let {
            it.getPrimaryColor(this, R.color.primary)
        } ?: run {
            ContextCompat.getColor(this, R.color.primary)
        }

        filterUsers = intent.extras?.getParcelable<Filters>(ARG_FILTER_USER)
        selectedUsers = intent.extras?.getLongArray(ARGSELECTEDNEWHIRES)
        findViewById<ConstraintLayout?>(R.id.rootView)?.setBackgroundColor(toolbarBackColor)
        // Drawable alpha runs from 0 to 255, so 25 leaves only a faint tint of the toolbar color.
        findViewById<ConstraintLayout?>(R.id.rootView)?.background?.alpha = 25

        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.newHiresList).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.newHiresList).adapter = confirmedAdapter
        // Disabled so a pull on the list does not start a refresh.
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeNewHiresList).isEnabled = false
        subscribe()

        initSearch()
        // A search shows the new hires of the list that the search found.
        viewModel.newHires.observe(this) { found ->
            confirmedAdapter.setItems(filterUsers?.users?.filter { user -> found.any { it.id == user.id } })
            confirmedAdapter.notifyDataSetChanged()
        }

        // Clears every pick and shows the whole list again, dropping any search narrowing;
        // queryString keeps its text.
        findViewById<ConstraintLayout>(R.id.layoutFilterRemove).setOnClickListener {
            selectedUsers = null
            filterUsers?.users?.forEach {
                it.selected = false
            }
            filterUsers?.users?.let { confirmedAdapter.setItems(it) }
            confirmedAdapter.notifyDataSetChanged()

        }
        subscribe()
        getGraph().analyticsService.logAnalyticsEvent(
            this,
            "new_hires_checklistfilterscreen"
        )

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_checklist_filter, menu)
        // Expects the inflated menu to have at least one item; its icon is replaced by the check
        // drawable and then tinted.
        iconItem = menu.getItem(0)
        iconItem.icon = getDrawable(R.drawable.ic_check)
        val iconTint = iconItem.icon
        setColorIcon(iconTint)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Example: users 3 (selected) and 5 (not) return [3]; with no filter list the result is an
        // empty array.
        if (item.itemId == R.id.menu_item_profile) {
            val returnIntent = Intent()
            returnIntent.putExtra(ARGSELECTEDNEWHIRES, filterUsers?.users?.filter { it.selected }?.map { it.id }?.toLongArray()
                    ?: longArrayOf()
            )
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        } else if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }


}
