/*
 * Shows a manager two lists of new hires, a confirmed list and a pending list, each fed by a paged
 * LiveData in ManagerViewModel. Each response page is merged by id into a list the activity keeps.
 * That list is then filtered and sorted by the saved FiltersSetting, or only sorted, and handed to
 * the list's GenericAdapter. When filters are active and a list has fewer than ten matches, the
 * next page is requested at once; otherwise more pages load when a list is scrolled to its end.
 * Typing a search clears both lists and fetches page one again with the new query, which later
 * pages reuse.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.NewHireViewHolder
import com.taltaza.io.adapter.viewHolder.PendingNewHireViewHolder
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.graph
import com.taltaza.io.helpers.startSurvey
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.CourseStatus
import com.taltaza.io.models.FiltersSetting
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.Performance
import com.taltaza.io.models.SortBy
import com.taltaza.io.models.StartDate
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView
import kotlin.comparisons.compareValues

class NewHiresListActivity : BaseActivity() {

    /**
     * Read by both observers before making a list container visible.
     */
    private var isConfirmedTabActive: Boolean = false

    private var linearLayoutManagerConfirmed: LinearLayoutManager? = null
    private var linearLayoutManagerPending: LinearLayoutManager? = null

    /**
     * Accumulated pages of confirmed hires, unique by id. They are cleared before every fresh
     * first-page fetch in updateLists and fillList, and they are the input that reloadLists
     * filters again.
     */
    private var confirmedNewHires: ArrayList<NewHire> = arrayListOf<NewHire>()
    private var pendingNewHires: ArrayList<NewHire> = arrayListOf<NewHire>()

    /**
     * Server totals as text, kept so the counter labels can go back to them when filters are
     * switched off, since filtered views show the filtered size instead.
     */
    private var newHiresLabelCounters: String = "0"
    private var assignedToMeLabelCounter: String = "0"

    /**
     * Collects the course statuses from every response of both lists. It is never cleared, so it
     * holds duplicates; saveFilterCourses removes them by id before saving.
     */
    private var coursesFilterList: ArrayList<NewHireCourseStatus> = arrayListOf()

    /**
     * Built with no items; the items are assigned later by the observers, applyFilters or
     * applyFiltersIfNeeded.
     */
    private var confirmedAdapter: GenericAdapter<NewHire> =
        GenericAdapter({
            NewHireViewHolder(
                it,
                this@NewHiresListActivity
            )
        }, items = null, layoutIdRes = R.layout.viewholder_new_hire_item)

    private var pendingAdapter: GenericAdapter<NewHire> =
        GenericAdapter({
            PendingNewHireViewHolder(
                it, this@NewHiresListActivity
            )
        }, items = null, layoutIdRes = R.layout.viewholder_pending_new_hire_item)

    private var firstSearch: Boolean = true
    /**
     * The current search text. Pagination and updateLists reuse it, so later pages keep the same
     * query as page one.
     */
    private var queryString: String = ""

    private val viewModel: ManagerViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance(this))[ManagerViewModel::class.java]
    }

    companion object {
        const val ARG_FORWARD_NEWHIRE_TAG = "forward_newhire_dialog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hires_list)

        val organization = userPrefs.getOrganization()
        // Only toolkit version 1 puts the title in the custom toolbarTitle view and blanks the
        // activity title; other versions use the standard title.
        val managerToolkitVersion = organization?.managerToolkitVersion == 1
        if (managerToolkitVersion) {
            title = ""
            val titleTextView = findViewById<TextView>(R.id.toolbarTitle)
            titleTextView?.text = getString(R.string.new_hire_list)
        } else {
            title = getString(R.string.new_hire_list)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val course = userPrefs.getCourse()
        // Falls back to R.color.primary when there is no course or theme.
        val courseThemeColor =
            course?.theme?.getPrimaryColor(this, R.color.primary)
                ?: ContextCompat.getColor(this, R.color.primary)


        course?.theme?.let { theme ->
            findViewById<TextView>(R.id.toolbarTitle)
                ?.setTextColor(theme.getPrimaryContrastColor(this, R.color.primary))
        }

        // Version 0 shows only the filter button. Version 1 also shows the add button when the
        // organization allows it. Version 2 and any other value, including null, hide both.
        when (userPrefs.getOrganization()?.managerToolkitVersion) {
            0 -> {
                showFilterSettingsButton()
            }
            1 -> {
                showFilterSettingsButton()
                if (userPrefs.getOrganization()?.isManagerAddNewHiresAllowed == true) {
                    showAddNewHireButton()
                }
            }
            2 -> {
                findViewById<ConstraintLayout>(R.id.layoutAddNewHire)?.visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.filterSettingsBtn)?.visibility = View.GONE
            }

            else -> {
                findViewById<ConstraintLayout>(R.id.layoutAddNewHire)?.visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.filterSettingsBtn)?.visibility = View.GONE
            }
        }

        findViewById<ConstraintLayout>(R.id.rootView)?.setBackgroundColor(courseThemeColor)
        // Alpha 25 out of 255 leaves the theme color at about ten percent opacity, a faint tint.
        findViewById<ConstraintLayout>(R.id.rootView)?.background?.alpha = 25
        linearLayoutManagerConfirmed = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.newHiresList)?.apply {
            layoutManager = linearLayoutManagerConfirmed
            adapter = confirmedAdapter
        }

        linearLayoutManagerPending = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.newHiresPendingForInvitationList)?.apply {
            layoutManager = linearLayoutManagerPending
            adapter = pendingAdapter
        }

        // The observers are registered before the first fetches. Both first fetches use an empty
        // query and a null page, meaning the first page.
        subscribe()
        initSearch()
        setRecyclerViewScrollListener()
        viewModel.getConfirmedNewHires("", null)
        viewModel.getPendingNewHires("", null)
        checkIfItComesFromNotification(intent.extras)

        // isShown is true only when the list and all its ancestors are visible, so a hidden parent
        // also counts as collapsed and the click expands it.
        findViewById<ConstraintLayout>(R.id.headerAssignToMe)?.setOnClickListener {
            val isAssignedListShown = findViewById<RecyclerView>(R.id.newHiresPendingForInvitationList)?.isShown == true
            if (isAssignedListShown) {
                findViewById<ImageView>(R.id.iconArrowAssignList)?.setImageResource(R.drawable.ic_chevron_down)

                findViewById<RecyclerView>(R.id.newHiresPendingForInvitationList)?.visibleOrGone(false)
            } else {
                findViewById<ImageView>(R.id.iconArrowAssignList)?.setImageResource(R.drawable.ic_chevron_up)

                findViewById<RecyclerView>(R.id.newHiresPendingForInvitationList)?.visibleOrGone(true)
            }
        }

        findViewById<ConstraintLayout>(R.id.headerYourNewHire)?.setOnClickListener {
            val isConfirmedListShown = findViewById<RecyclerView>(R.id.newHiresList)?.isShown == true
            if (isConfirmedListShown) {
                findViewById<RecyclerView>(R.id.newHiresList)?.visibleOrGone(false)
                findViewById<ImageView>(R.id.iconArrowYourNewHire)?.setImageResource(R.drawable.ic_chevron_down)
            } else {
                findViewById<RecyclerView>(R.id.newHiresList)?.visibleOrGone(true)
                findViewById<ImageView>(R.id.iconArrowYourNewHire)?.setImageResource(R.drawable.ic_chevron_up)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent with hire_list_reload set clears both lists and fetches them again with the
        // current query.
        val reloadLists = intent?.extras?.getBoolean("hire_list_reload") == true
        if (reloadLists) {
            updateLists()
        }
    }

    private fun checkIfItComesFromNotification(extras: Bundle?) {
        // The notification is marked seen only when the comes_from_notification flag is true and a
        // CourseNotification parcel is present.
        if (extras?.getBoolean("comes_from_notification") == true) {
            val notification =
                extras?.getParcelable<CourseNotification>("notification")
            notification?.let {
                viewModel.markNotificationAsSeen(it)
            }

        }
    }

    private fun showFilterSettingsButton() {

        val course = userPrefs.getCourse()

        course?.theme?.let { theme ->
            val hex = theme.getPrimaryColor(this, R.color.primary)
            // When the primary color comes back as -1, the button is tinted with the contrast
            // color instead. With no course or theme, the drawable is left untinted.
            if (hex != -1) {
                findViewById<AppCompatImageView>(R.id.filterSettingsBtn)?.drawable?.setColorFilter(
                    hex, PorterDuff.Mode.SRC_ATOP
                )
            } else {
                val contrastHex = theme.getPrimaryContrastColor(this, R.color.primary)
                findViewById<AppCompatImageView>(R.id.filterSettingsBtn)?.drawable?.setColorFilter(
                    contrastHex, PorterDuff.Mode.SRC_ATOP
                )
            }
        }

        findViewById<AppCompatImageView>(R.id.filterSettingsBtn)?.onClick {
            startActivity(
                Intent(this, NewHiresFiltersActivity::class.java)
            )

        }
    }

    private fun showAddNewHireButton() {

        findViewById<Button>(R.id.addNewHireBtn)?.visibleOrGone(true)

        findViewById<Button>(R.id.addNewHireBtn)?.onClick {
            startActivity(
                Intent(this, AddNewHiresActivity::class.java)
            )
        }
    }

    override fun onResume() {
        super.onResume()

        val organization = userPrefs.getOrganization()
        // In toolkit version 1 the filter icon is fully opaque while filters are active and dimmed
        // to 0.7 otherwise. Checking here picks up changes made in the filters screen.
        val managerToolkitVersion = organization?.managerToolkitVersion == 1
        if (managerToolkitVersion) {
            findViewById<AppCompatImageView>(R.id.filterSettingsBtn)?.let {
                if (isFiltersNeeded()) it.alpha = 1.0f
                else it.alpha = 0.7f
            }
        }
        // Filters the accumulated lists again without fetching, so new filter settings apply right
        // away.
        reloadLists()
    }

    private fun subscribe() {
        // Handles each confirmed-list response page. Every page carries the server's totalCount,
        // so the label is updated before any merge.
        viewModel.confirmedNewHires.observe(this) {
            it?.run {
                findViewById<TextView>(R.id.emptyListText)?.visibility = View.GONE
                findViewById<CardView>(R.id.ConfirmedListContainer)?.visibleOrGone(true, false)

                newHires?.forEach { newHire ->
                    newHire.coursesStatus?.forEach { newHiresCoursesStatus ->
                        coursesFilterList.add(newHiresCoursesStatus)
                    }
                }
                saveFilterCourses()

                val nhList = newHires
                val count = totalCount ?: 0
                // A survey is started only when the server reports at least one confirmed hire.
                if (count >= 1) startSurvey(this@NewHiresListActivity, userPrefs)

                newHiresLabelCounters = count.toString()
                findViewById<TextView>(R.id.labelYourNewHireCounter).text = count.toString()
                val newHireListContainer = findViewById<CardView>(R.id.ConfirmedListContainer)
                if (nhList != null) {
                    newHireListContainer?.visibleOrGone(true, false)
                    // An empty page hides the container, the empty text and the load-more spinner,
                    // and points the adapter at the accumulated list. It returns before the merge,
                    // filtering and pagination steps.
                    if (nhList.isEmpty()) {
                        confirmedAdapter.items = this@NewHiresListActivity.confirmedNewHires
                        confirmedAdapter.notifyDataSetChanged()

                        findViewById<CardView>(R.id.ConfirmedListContainer)?.visibleOrGone(false, false)
                        findViewById<TextView>(R.id.emptyListText)?.visibleOrGone(false)

                        findViewById<LottieView>(R.id.newHiresLoaderMore)?.visibility = View.GONE
                        return@observe
                    } else if (isConfirmedTabActive)
                        findViewById<CardView>(R.id.ConfirmedListContainer)?.visibleOrGone(true, false)
                    val distinctNewHires =
                        (this@NewHiresListActivity.confirmedNewHires + nhList).distinctBy { it.id } as ArrayList<NewHire>
                    // The old list object is refilled with the merged items before the field is
                    // pointed at the new list, so anything still holding the old reference sees
                    // the same items.
                    this@NewHiresListActivity.confirmedNewHires.clear()
                    this@NewHiresListActivity.confirmedNewHires.addAll(distinctNewHires)
                    this@NewHiresListActivity.confirmedNewHires = distinctNewHires
                    // This can call loadMoreIfRequired, which may request the next page and so
                    // bring this observer back with another page.
                    applyFiltersIfNeeded(distinctNewHires, HireType.Confirmed)
                    confirmedAdapter.notifyDataSetChanged()
                } else {
                    newHireListContainer?.visibleOrGone(false, false)
                }
            }
        }

        viewModel.pendingNewHires.observe(this) {
            it?.run {
                findViewById<TextView>(R.id.emptyListTextPending)?.visibility = View.GONE

                val pnhList = newHires
                // The fallback is the string "0", not a number; toString gives the same label text
                // either way.
                val count = totalCount ?: "0"
                assignedToMeLabelCounter = count.toString()
                findViewById<TextView>(R.id.labelAssignedToMeCounter).text = count.toString()

                newHires?.forEach { newHire ->
                    newHire.coursesStatus?.forEach { newHiresCoursesStatus ->
                        coursesFilterList.add(newHiresCoursesStatus)
                    }
                }
                saveFilterCourses()

                val newHireListContainer = findViewById<CardView>(R.id.PendingListContainer)
                if (pnhList != null) {
                    newHireListContainer?.visibleOrGone(true)
                } else newHireListContainer?.visibleOrGone(false)

                // The adapter is notified only for a non-null page list. An empty page shows the
                // empty text and keeps the accumulated list in the adapter.
                if (pnhList != null) {
                    if (pnhList.isEmpty()) {
                        findViewById<TextView>(R.id.emptyListTextPending)?.visibleOrGone(true)
                        findViewById<CardView>(R.id.PendingListContainer)?.visibleOrGone(false)
                        pendingAdapter.items = this@NewHiresListActivity.pendingNewHires
                    } else {
                        findViewById<TextView>(R.id.emptyListTextPending)?.visibleOrGone(false)
                        findViewById<CardView>(R.id.PendingListContainer)?.visibleOrGone(true)

                        if (!isConfirmedTabActive)
                            findViewById<CardView>(R.id.PendingListContainer)?.visibleOrGone(true)
                        // Merged by id the same way as the confirmed list: held entries come first
                        // and win on duplicate ids.
                        val distinctNewHires =
                            (this@NewHiresListActivity.pendingNewHires + pnhList).distinctBy { it.id } as ArrayList<NewHire>
                        this@NewHiresListActivity.pendingNewHires.clear()
                        this@NewHiresListActivity.pendingNewHires.addAll(distinctNewHires)
                        this@NewHiresListActivity.pendingNewHires = distinctNewHires
                        applyFiltersIfNeeded(distinctNewHires, HireType.Pending)
                    }

                    pendingAdapter.notifyDataSetChanged()
                }
            }
        }

        // Shows the main loader only while the ViewModel reports loading. loadMoreIfRequired and
        // the scroll listeners read the same value to avoid overlapping page requests.
        viewModel.loading.observe(this) {
            it?.run {
                findViewById<LottieView>(R.id.newHiresLoader)?.visibility =
                    if (this) View.VISIBLE else View.GONE
            }
        }

        // Any emission, whatever its value, triggers a full reload of both lists.
        viewModel.updateFlag.observe(this) {
            updateLists()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any request code with RESULT_OK reloads both lists from page one.
        if (resultCode == Activity.RESULT_OK) {
            updateLists()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Clearing first matters: otherwise the fresh first page would be merged into the old items
     * instead of replacing them.
     */
    private fun updateLists() {
        this.confirmedNewHires.clear()
        this.pendingNewHires.clear()
        viewModel.getConfirmedNewHires(queryString, null)
        viewModel.getPendingNewHires(queryString, null)
    }

    /**
     * Errors reported through this hook produce no change on this screen.
     */
    override fun onApiError(error: Exception) {
    }

    /**
     * Same as updateLists but with the given query; the search handlers call it after storing that
     * query in queryString.
     */
    private fun fillList(queryStr: String) {
        confirmedNewHires.clear()
        pendingNewHires.clear()
        viewModel.getConfirmedNewHires(queryStr, null)
        viewModel.getPendingNewHires(queryStr, null)
    }

    /**
     * The wider windows include the narrower ones except Today. For example, ComingThirtyDays
     * accepts Tomorrow, ComingSevenDays and ComingThirtyDays, but a hire whose first day is Today
     * matches only the Any or Today setting.
     */
    private fun isStartDateCriteriaMatches(filtersSettingNewHires: FiltersSetting, newHire: NewHire): Boolean {
        if (filtersSettingNewHires.startDate == StartDate.Any) return true
        if (filtersSettingNewHires.startDate == StartDate.Today && newHire.userFirstDayStatus == StartDate.Today) return true
        if (filtersSettingNewHires.startDate == StartDate.Tomorrow && newHire.userFirstDayStatus == StartDate.Tomorrow) return true
        if (filtersSettingNewHires.startDate == StartDate.ComingSevenDays) {
            if (newHire.userFirstDayStatus == StartDate.Tomorrow || newHire.userFirstDayStatus == StartDate.ComingSevenDays) return true
        }
        if (filtersSettingNewHires.startDate == StartDate.ComingThirtyDays) {
            if (newHire.userFirstDayStatus == StartDate.Tomorrow
                || newHire.userFirstDayStatus == StartDate.ComingSevenDays
                || newHire.userFirstDayStatus == StartDate.ComingThirtyDays
            ) return true
        }
        return false
    }

    /**
     * Appends the hire to list only when start date, performance and course criteria all match.
     * Performance Any matches every hire. A selected course with id 1 is treated the same as no
     * course.
     */
    private fun addIfRequired(
        newHire: NewHire,
        filtersSettingNewHires: FiltersSetting,
        list: ArrayList<NewHire>
    ) {
        if (isStartDateCriteriaMatches(filtersSettingNewHires, newHire)) {
            if (filtersSettingNewHires.performance == Performance.Any || newHire.performanceStatus == filtersSettingNewHires.performance) {
                if (filtersSettingNewHires.courseStatus == CourseStatus.AllStatuses) {
                    if (filtersSettingNewHires.course == null || (filtersSettingNewHires.course != null && filtersSettingNewHires.course?.id == 1L)) {
                        list.add(newHire)
                        return
                    }
                    // With a specific course and any status, the hire matches when one of its
                    // course entries has that course id.
                    newHire.coursesStatus?.forEach {
                        if (it.id == filtersSettingNewHires.course?.id) {
                            list.add(newHire)
                        }
                    }
                } else {
                    // With a specific status and a specific course, the entry for that course must
                    // have a status whose name equals the setting's name. The comparison is
                    // case-sensitive, and a null status never matches.
                    if (filtersSettingNewHires.course != null && filtersSettingNewHires.course?.id != 1L) {
                        newHire.coursesStatus?.forEach {
                            if (it.id == filtersSettingNewHires.course?.id) {
                                if (it.status?.name.equals(
                                        filtersSettingNewHires.courseStatus.name,
                                        false
                                    )
                                )
                                    list.add(newHire)
                            }
                        }
                    } else {
                        // With a status but no specific course, any course entry with that status
                        // name matches.
                        newHire.coursesStatus?.forEach {
                            if (it.status?.name.equals(
                                    filtersSettingNewHires.courseStatus.name,
                                    false
                                )
                            )
                                list.add(newHire)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new list, so the accumulated list stays unfiltered for later reloads. The counter
     * shows the filtered size rather than the server total. If there are no saved settings, the
     * list comes out empty.
     */
    private fun applyFilters(listToFilter: List<NewHire>, hireType: HireType) {
        val filteredList = arrayListOf<NewHire>()
        userPrefs.getFiltersSettingNewHires()?.let { filtersSettingNewHires ->
            listToFilter.forEach {
                addIfRequired(it, filtersSettingNewHires, filteredList)
            }
        }

        sortListByPerformance(filteredList)

        if (hireType == HireType.Confirmed) {
            confirmedAdapter.items = filteredList
            findViewById<TextView>(R.id.labelYourNewHireCounter).text = filteredList.size.toString()
            findViewById<LottieView>(R.id.newHiresLoaderMore)?.visibility = View.GONE
        } else {
            pendingAdapter.items = filteredList
            findViewById<TextView>(R.id.labelAssignedToMeCounter).text = filteredList.size.toString()
        }
        // Ends the chain by checking whether too few matches were found on the pages loaded so
        // far.
        loadMoreIfRequired()
    }

    private fun applyFiltersIfNeeded(listToFilter: List<NewHire>, hireType: HireType) {
        // Example: a saved sortBy of HighPerformance alone makes isFiltersNeeded true, so even
        // unfiltered data goes through applyFilters and its counters show list sizes.
        if (isFiltersNeeded()) applyFilters(listToFilter, hireType)
        else {
            // Without filters the accumulated list itself is sorted in place and shown, and the
            // labels go back to the server totals.
            sortListByPerformance(listToFilter as MutableList<NewHire>)
            if (hireType == HireType.Confirmed) {
                confirmedAdapter.items = listToFilter
                findViewById<TextView>(R.id.labelYourNewHireCounter).text = newHiresLabelCounters
            } else {
                pendingAdapter.items = listToFilter
                findViewById<TextView>(R.id.labelAssignedToMeCounter).text = assignedToMeLabelCounter
            }
            findViewById<LottieView>(R.id.newHiresLoaderMore)?.visibility = View.GONE
        }
    }

    private fun saveFilterCourses() {
        // distinctBy keeps the first status seen for each course id, so the saved list has one
        // entry per course.
        val uniqueCoursesFilterList =
            coursesFilterList.distinctBy { it.id }
        graph.userPrefs.saveNewHireCourseFilterList(uniqueCoursesFilterList)
    }

    private fun isFiltersNeeded(): Boolean {
        // Any field that differs from its default enables filtering, including a non-null sortBy.
        val filtersSettingNewHires = graph.userPrefs.getFiltersSettingNewHires() ?: return false
        // A selected course with id -1 turns filtering off
        return (filtersSettingNewHires.sortBy != null
                || filtersSettingNewHires.startDate != StartDate.Any
                || filtersSettingNewHires.performance != Performance.Any
                || filtersSettingNewHires.courseStatus != CourseStatus.AllStatuses
                || filtersSettingNewHires.course != null)
                && filtersSettingNewHires.course?.id != -1L
    }

    /**
     * With filters on, a list showing fewer than ten items pulls the next page. Through the
     * observer, this repeats until ten match or nextPage is null. If loading is null, nothing is
     * requested.
     */
    private fun loadMoreIfRequired() {
        if (isFiltersNeeded()) {
            viewModel.loading.value?.let { isLoading ->
                if (!isLoading && confirmedAdapter.items.size < 10) {

                    // The load-more spinner appears only when the confirmed response still has a
                    // next page.
                    viewModel.confirmedNewHires.value?.let {
                        it.nextPage?.toInt()?.let { page ->
                            findViewById<LottieView>(R.id.newHiresLoaderMore)?.visibility = View.VISIBLE
                        }
                    }

                    loadNextConfirmed()
                }
                if (!isLoading && pendingAdapter.items.size < 10)
                    loadNextPending()
            }
        }
    }

    /**
     * A null nextPage means the last page was reached, so no request is made.
     */
    private fun loadNextConfirmed() {
        viewModel.confirmedNewHires.value?.let { response ->
            response.nextPage?.toInt()?.let { page ->
                viewModel.getConfirmedNewHires(queryString, page)
            }
        }
    }

    private fun loadNextPending() {
        viewModel.pendingNewHires.value?.let { response ->
            response.nextPage?.toInt()?.let { page ->
                viewModel.getPendingNewHires(queryString, page)
            }
        }
    }

    private fun setRecyclerViewScrollListener() {
        findViewById<RecyclerView>(R.id.newHiresList)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val isLoading = viewModel.loading.value ?: false
                // canScrollVertically treats any positive value as downward, so 130 only asks
                // whether more content lies below. The next page is requested when the list is
                // idle at its bottom and nothing is loading.
                if (!recyclerView.canScrollVertically(130) && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && !isLoading)
                    loadNextConfirmed()

            }
        })

        findViewById<RecyclerView>(R.id.newHiresPendingForInvitationList)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val isLoading = viewModel.loading.value ?: false
                if (!recyclerView.canScrollVertically(130) && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && !isLoading)
                    loadNextPending()

            }
        })
    }

    /**
     * The list is sorted in place. HighPerformance swaps the comparator arguments to sort by
     * performanceValue descending; any other setting sorts ascending. compareValues puts null
     * below any value, so 3, null, 7 becomes 7, 3, null or null, 3, 7. With no saved settings,
     * nothing is sorted.
     */
    private fun sortListByPerformance(filteredList: MutableList<NewHire>) {
        userPrefs.getFiltersSettingNewHires()?.let { filtersSettingNewHires ->
            if (filtersSettingNewHires.sortBy == SortBy.HighPerformance) {
                if (filteredList.size <= 1) return
                filteredList.sortWith { o2, o1 ->
                    compareValues(o1?.performanceValue, o2?.performanceValue)
                }
            } else {
                if (filteredList.size <= 1) return
                filteredList.sortWith { o1, o2 ->
                    compareValues(o1?.performanceValue, o2?.performanceValue)
                }
            }
        }
    }

    private fun reloadLists() {
        // Empty lists are skipped, so their adapters and counters keep what they had.
        if (confirmedNewHires.isNotEmpty()) {
            applyFiltersIfNeeded(confirmedNewHires, HireType.Confirmed)
            confirmedAdapter.notifyDataSetChanged()
        }
        if (pendingNewHires.isNotEmpty()) {
            applyFiltersIfNeeded(pendingNewHires, HireType.Pending)
            pendingAdapter.notifyDataSetChanged()
        }
    }

    private fun initSearch() {
        findViewById<EditText>(R.id.searchEditText)?.addTextChangedListener(object :
            TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every edit logs the event and restarts both lists from page one with the trimmed
            // text.
            override fun afterTextChanged(s: Editable?) {
                this@NewHiresListActivity.graph.analyticsService.logAnalyticsEvent(this@NewHiresListActivity, "new_hires_screen")
                queryString = findViewById<EditText>(R.id.searchEditText).text.trim().toString()
                fillList(queryString)
            }
        })
        // Search action on the keyboard
        findViewById<EditText>(R.id.searchEditText)?.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                queryString = findViewById<EditText>(R.id.searchEditText)?.text.toString()
                fillList(queryString)
                hideKeyboard()
                findViewById<EditText>(R.id.searchEditText)?.clearFocus()
                true
            } else false
        }
    }
}
