/*
 * Lets a user pick filters and a sort order for the new-hires list, and stores the choice in user
 * preferences. One mutable FiltersSetting is shared by the activity and by every view holder that
 * the four option adapters build. Row clicks change that object and redraw their list. The sort
 * screen sends its pick back through onActivityResult. The Apply button saves the object and
 * closes the screen, while Clear saves null and resets the object to its defaults. onCreate must
 * attach adapters before loading saved values, and load them before filling the option lists, so
 * that the first bind already reflects the stored filters.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.taltaza.io.R
import com.taltaza.io.graph
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.CourseStatusViewHolder
import com.taltaza.io.adapter.viewHolder.NewHireCourseViewHolder
import com.taltaza.io.adapter.viewHolder.PerformanceViewHolder
import com.taltaza.io.adapter.viewHolder.StartDateViewHolder
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.CourseStatus
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.FiltersSetting
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.Organization
import com.taltaza.io.models.Performance
import com.taltaza.io.models.SortBy
import com.taltaza.io.models.StartDate
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor

import kotlinx.android.synthetic.main.activity_new_hires_filters.*

class NewHiresFiltersActivity : BaseActivity(), StartDateViewHolder.OnItemClickListener,
    PerformanceViewHolder.OnItemClickListener, CourseStatusViewHolder.OnItemClickListener,
    NewHireCourseViewHolder.OnItemClickListener {

    // Holds the screen's working selection, starting at the "any" defaults. It is changed in place
    // and never replaced, because every view holder keeps a reference to this same instance.
    private val setting = FiltersSetting(
        startDate = StartDate.Any,
        performance = Performance.Any,
        courseStatus = CourseStatus.AllStatuses,
        null,
        null
    )

    // Each of the four adapters builds its holders with this activity as click listener and with
    // the shared setting. All four use the same row layout and start with no items; their items
    // are set later by initOptions.
    private val startDateAdapter = GenericAdapter(
        holderGenerator = { StartDateViewHolder(it, this, setting) },
        null,
        layoutIdRes = R.layout.viewholder_new_hires_filter,
    )
    private val performanceAdapter = GenericAdapter(
        holderGenerator = { PerformanceViewHolder(it, this, setting) },
        null,
        layoutIdRes = R.layout.viewholder_new_hires_filter,
    )

    private val courseStatusAdapter = GenericAdapter(
        holderGenerator = { CourseStatusViewHolder(it, this, setting) },
        null,
        layoutIdRes = R.layout.viewholder_new_hires_filter,
    )

    private val coursesAdapter = GenericAdapter(
        holderGenerator = { NewHireCourseViewHolder(it, this, setting) },
        null,
        layoutIdRes = R.layout.viewholder_new_hires_filter,
    )


    // The order below matters: saved filters are copied in before the option lists get their
    // items, and the clear button state is checked only after the saved setting is known.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hires_filters)

        title = ""
        toolbarTitle?.text = getString(R.string.filter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initLayout()
        fetchFilterSetting()
        initOptions()
        addListeners()
        checkIfFiltersApplied()
        checkForManagerToolkitOptions()
    }

    private fun addListeners() {
        registerClearFilterListener()
        registerApplyBtnListener()
        registerSortByFilterListener()
    }

    // Tints the close icon with the theme's contrast colour, falling back to the primary colour
    // resource. It sets that icon both as the up indicator and as the toolbar collapse icon. When
    // no action bar is set yet, the indicator call is skipped.
    private fun changeNavigationIcon(theme: CustomTheme) {
        val primaryContrastColor = theme.getPrimaryContrastColor(this, R.color.primary)
        val dr: Drawable? = AppCompatResources.getDrawable(this, R.drawable.ic_close)
        dr?.setColorFilter(primaryContrastColor, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(dr)

        toolbar.navigationIcon?.setColorFilter(primaryContrastColor, PorterDuff.Mode.SRC_ATOP)
        toolbar.collapseIcon = dr
        window?.decorView?.rootView?.invalidate()
    }

    private fun checkForManagerToolkitOptions() {
        // The performance section is hidden unconditionally. The course-status section is hidden
        // only when the organization lists the course-filter option among its hidden manager
        // toolkit options.
        performanceOptions?.visibility = View.GONE
        performance?.visibility = View.GONE

        // Null entries in the organization's list are dropped, and any option other than the
        // course filter is ignored.
        userPrefs.organization?.hideManagerToolkitOptions?.filterNotNull()?.forEach {
            when (it) {
                Organization.ManagerToolkitOptionsEnum.ManagerToolkitOptionCourseFilter -> {
                    courseStatusOptions?.visibility = View.GONE
                    courseStatus?.visibility = View.GONE
                }

                else -> {}
            }
        }
    }

    // Clear is dimmed and disabled when the saved setting equals the defaults in all five fields.
    // If one field differs, for example startDate set to Today, Clear is fully opaque and enabled.
    private fun checkIfFiltersApplied() {
        graph.userPrefs.filtersSettingNewHires?.let {
            if (
                it.sortBy == null &&
                it.startDate == StartDate.Any &&
                it.performance == Performance.Any &&
                it.courseStatus == CourseStatus.AllStatuses &&
                it.course == null
            ) {
                clearFilter?.alpha = 0.5f
                clearFilter?.isEnabled = false
            } else {
                clearFilter?.isEnabled = true
                clearFilter?.alpha = 1.0f
            }
        }
        // When nothing is saved, the button is only disabled and its alpha is left unchanged.
        if (graph.userPrefs.filtersSettingNewHires == null) {
            clearFilter?.isEnabled = false
        }
    }

    // Stores null rather than a default object, so checkIfFiltersApplied later takes its null
    // branch. All four lists are redrawn so their rows show the reset shared setting.
    private fun clearFilters() {
        graph.userPrefs.saveFiltersSettingNewHires(null)
        setDefaultSettings()
        Toast.makeText(this, getString(R.string.filters_cleared), Toast.LENGTH_SHORT).show()
        startDateAdapter.notifyDataSetChanged()
        courseStatusAdapter.notifyDataSetChanged()
        performanceAdapter.notifyDataSetChanged()
        coursesAdapter.notifyDataSetChanged()
        updateLayouts()
        clearFilter?.alpha = 0.5f
        clearFilter?.isEnabled = false
    }

    // Does nothing when no course list is stored, which leaves the course section empty.
    private fun fetchCourses() {
        val courses = graph.userPrefs.newHireCourseFilterList

        courses?.let {
            val list = mutableListOf<NewHireCourseStatus>()
            // An "Any" entry with id -1 and all other fields null is put in front of the stored
            // courses, so position 0 always means no specific course.
            list.add(
                NewHireCourseStatus(
                    -1,
                    "Any",
                    null, null, null, null, null, null, null, null, null
                )
            )
            list.addAll(it)

            coursesAdapter.setItems(list as MutableList<NewHireCourseStatus>?)
            coursesAdapter.notifyDataSetChanged()
        }
    }

    // Copies the saved fields one by one into the shared object instead of replacing it, so the
    // holders keep seeing the current values.
    private fun fetchFilterSetting() {
        graph.userPrefs.filtersSettingNewHires?.let {
            setting.sortBy = it.sortBy
            setting.startDate = it.startDate
            setting.performance = it.performance
            setting.courseStatus = it.courseStatus
            setting.course = it.course
        }
        updateLayouts()
    }

    private fun generateCourseStatusOptions() {
        courseStatusAdapter.setItems(
            mutableListOf(
                CourseStatus.AllStatuses,
                CourseStatus.NotStarted,
                CourseStatus.InProgress,
                CourseStatus.Finished
            )
        )
        courseStatusAdapter.notifyDataSetChanged()
    }

    private fun generatePerformanceOptions() {
        performanceAdapter.setItems(
            mutableListOf(
                Performance.Any,
                Performance.NeedAttention,
                Performance.Inactive,
                Performance.Excellent
            )
        )
        performanceAdapter.notifyDataSetChanged()
    }

    private fun generateStartDateOptions() {
        startDateAdapter.setItems(
            mutableListOf(
                StartDate.Any,
                StartDate.Today,
                StartDate.Tomorrow,
                StartDate.ComingSevenDays,
                StartDate.ComingThirtyDays
            )
        )
        startDateAdapter.notifyDataSetChanged()
    }

    private fun initLayout() {
        // Every list is vertical and not reversed; adapters are attached here, before they have
        // items.
        startDateOptions?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        startDateOptions?.adapter = startDateAdapter
        performanceOptions?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        performanceOptions?.adapter = performanceAdapter
        courseStatusOptions?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        courseStatusOptions?.adapter = courseStatusAdapter
        courseOptions?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        courseOptions?.adapter = coursesAdapter
        setCourseTheme()
    }

    private fun initOptions() {
        generateStartDateOptions()
        generatePerformanceOptions()
        generateCourseStatusOptions()
        fetchCourses()
    }

    private fun registerApplyBtnListener() {
        apply?.onClick {
            saveFilters()
            checkIfFiltersApplied()
            finishAfterTransition()
            Toast.makeText(this, "Filters Applied", Toast.LENGTH_SHORT).show()
        }
    }

    private fun registerClearFilterListener() {
        clearFilter?.onClick {
            clearFilters()
        }
    }

    // The current sort is sent only when one is set, so the sort screen gets no extra when none
    // has been chosen. Its answer comes back through onActivityResult under REQUEST_CODE_SORT_BY.
    private fun registerSortByFilterListener() {
        sortByCard?.onClick {
            val intent = Intent(this, NewHiresSortByActivity::class.java)
            if (setting.sortBy != null) {
                intent.putExtra(CURRENT_SORT_BY_KEY, setting.sortBy)
            }
            startActivityForResult(
                intent,
                REQUEST_CODE_SORT_BY
            )
        }
    }

    private fun saveFilters() {
        graph.userPrefs.saveFiltersSettingNewHires(setting)
    }

    // Unlike a row click, this path saves to preferences at once.
    private fun setCourseSelected(course: NewHireCourseStatus?) {
        setting.course = course
        saveFilters()
        updateLayouts()
    }

    private fun setCourseTheme() {
        val course = userPrefs.course
        // Uses the course theme's primary colour, or the primary colour resource when there is no
        // course or theme. The background alpha becomes (0.10 * 255).toInt() = 25, which is a
        // light tint.
        val color = course?.theme?.getPrimaryColor(this, R.color.primary)
            ?: ContextCompat.getColor(this, R.color.primary)
        rootView?.setBackgroundColor(color)
        rootView?.background?.alpha = (0.10 * 255).toInt()
        course?.theme?.let {
            clearFilter?.setTextColor(it.getPrimaryContrastColor(this, R.color.primary))
            toolbarTitle?.setTextColor(it.getPrimaryContrastColor(this, R.color.primary))

        }
    }

    // Resets the shared object in place to the same values it starts with.
    private fun setDefaultSettings() {
        setting.sortBy = null
        setting.startDate = StartDate.Any
        setting.performance = Performance.Any
        setting.courseStatus = CourseStatus.AllStatuses
        setting.course = null
    }

    // Changes only the in-memory setting; it reaches preferences only through Apply or
    // setCourseSelected.
    private fun setSortBy(sortBy: SortBy) {
        setting.sortBy = sortBy
        updateLayouts()
    }

    // A null sort shows empty text. HighPerformance shows the high-performance label, and any
    // other value shows the low-performance label.
    private fun updateLayouts() {
        if (setting.sortBy == null) {
            selectedSortBy?.text = ""
        }
        setting.sortBy?.let { sort ->
            if (sort == SortBy.HighPerformance) {
                selectedSortBy?.text = getString(R.string.high_performance)
            } else {
                selectedSortBy?.text = getString(R.string.low_performance)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == REQUEST_CODE_COURSE -> {
                setCourseSelected(
                    data?.extras?.get(CURRENT_COURSE_KEY) as NewHireCourseStatus
                )
            }
            // The sort picker's result is applied only for its own request code with RESULT_OK; a
            // cancelled pick leaves the current sort unchanged.
            requestCode == REQUEST_CODE_SORT_BY && resultCode == RESULT_OK -> {
                val selected = data?.extras?.get(SORT_BY_STR_KEY) as SortBy
                setSortBy(selected)
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    // Each of these four click handlers only updates the shared setting and rebinds all rows of
    // its list. Nothing is saved until Apply.
    override fun onItemClicked(item: StartDate) {
        setting.startDate = item
        startDateAdapter.notifyDataSetChanged()
    }

    override fun onItemClicked(item: Performance) {
        setting.performance = item
        performanceAdapter.notifyDataSetChanged()
    }

    override fun onItemClicked(item: CourseStatus) {
        setting.courseStatus = item
        courseStatusAdapter.notifyDataSetChanged()
    }

    override fun onItemClicked(item: NewHireCourseStatus?) {
        setting.course = item
        coursesAdapter.notifyDataSetChanged()
    }

    // Reapplies the icon tint whenever a theme is set, after the base class has handled the theme.
    override fun setTheme(theme: CustomTheme) {
        super.setTheme(theme)
        changeNavigationIcon(theme)
    }

    companion object {
        /**
         * Request codes and extra keys exchanged with the sort and course screens; both sides must
         * use the same keys.
         */
        val REQUEST_CODE_SORT_BY = 123
        val REQUEST_CODE_COURSE = 124
        val SORT_BY_STR_KEY = "sort_by_key"
        val CURRENT_SORT_BY_KEY = "current_sort_by"
        val CURRENT_COURSE_KEY = "current_course_key"
    }
}
