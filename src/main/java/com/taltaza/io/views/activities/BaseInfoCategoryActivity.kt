/*
 * Base screen that shows the items of one information category in a sectioned list that a search
 * field filters. The category comes from the launch intent or the saved state. onCreate builds the
 * list and the search box and registers observers on the view model. fillList then asks the view
 * model to reload, and the results come back through those observers into the adapter. For
 * Signings categories the search bar is hidden, and signings the user removed are kept in
 * removedSigning, which is loaded from user preferences on resume, saved on pause and filtered out
 * before display. Subclasses supply the adapter and the click handling that
 * SectionedAdapter.ClickListener declares.
 */
package com.taltaza.io.views.activities

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.snack
import com.taltaza.io.getGraph
import com.taltaza.io.graph
import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.SubcategoryItem
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.ARG_INFORMATION_CATEGORY
import com.taltaza.io.viewmodel.InformationCategoryViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

/**
 * The observer casts the view model's items to List<T> without a check, so a subclass's T must
 * match the items that are actually delivered.
 */
abstract class BaseInfoCategoryActivity<T : SubcategoryItem> : BaseActivity(),
    SectionedAdapter.ClickListener<T> {

    /**
     * ViewModelProvider(this) scopes the view model to this activity, so it outlives configuration
     * changes. The lazy delegate resolves it on first use.
     */
    protected val viewModel: InformationCategoryViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance(this)).get(
            InformationCategoryViewModel::class.java
        )
    }
    /**
     * Stays null until getStateVars finds a category. While it is null, fillList requests nothing
     * and the title falls back to the knowledge hub name.
     */
    var informationCategory: InformationCategory? = null
    /**
     * onResume replaces this list from user preferences, and onPause writes it back.
     * filterIfNeeded empties it once the list no longer contains any of its items.
     */
    protected var removedSigning: ArrayList<Info.InfoItem> = arrayListOf()
    /**
     * Deferring the call keeps the subclass's createAdapter from running during base-class
     * construction, before the subclass's own fields are set.
     */
    protected val informationCategoryAdapter by lazy {
        createAdapter()
    }
    /**
     * This tag lets openFragment find and detach the fragment it placed earlier.
     */
    private val FRAGMENTTAG = "infofragment"
    /**
     * The query is kept so that onResume reloads non-Signings lists with the same filter.
     */
    private var queryString = ""
    /**
     * The empty-list message is decided only on the first delivery. Later empty results, such as a
     * search with no match, do not show it, and once shown it is never hidden again.
     */
    private var firstTimeLoading = true

    abstract fun createAdapter(): SectionedAdapter<T>

    /**
     * The request returns nothing directly. The items arrive later through the
     * getInformationItems() observer set up in subscribe. The screen is logged on every call, so
     * each search keystroke logs it again.
     */
    private fun fillList(query: String) {
        informationCategory?.let {
            viewModel.getInformationItems(it, query)

            // The People type is logged as people_finder, and every other type as knowledge_list.
            if (it.type == InformationCategory.Type.People) {
                graph.analyticsService.logScreen(this, "people_finder")
            } else {
                graph.analyticsService.logScreen(this, "knowledge_list")
            }
        }
    }

    private fun initInformationCategoryRecyclerView() {
        findViewById<RecyclerView>(R.id.informationCategoryRecycleView).apply {
            // The row count changes with every search, so the size is not declared fixed.
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(
                this@BaseInfoCategoryActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
            adapter = informationCategoryAdapter
        }
    }

    private fun initSearch() {
        // If the layout has no searchEditText, no listener is attached and the list is never
        // filtered.
        findViewById<EditText>(R.id.searchEditText)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Each keystroke stores the text and starts a new request, with no debounce. Every
            // response lands in the same observer.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                queryString = s.toString()
                fillList(queryString)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information_category)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a stored course, onCreate stops here, so no category, list, search or observers
        // are set up.
        val course = userPrefs.course ?: return
        course.theme?.let {
            findViewById<ConstraintLayout>(R.id.rootView)?.setBackgroundColor(
                it.getPrimaryColor(this, R.color.primary)
            )
            // Drawable alpha runs from 0 to 255, so 25 makes the primary colour about a 10% tint
            // over the background.
            findViewById<ConstraintLayout>(R.id.rootView)?.background?.setAlpha(25)
        }

        // After a recreate, the saved bundle takes precedence over the launch intent.
        getStateVars(if (savedInstanceState == null) intent.extras else savedInstanceState )

        if(informationCategory?.type == InformationCategory.Type.Signings){
            findViewById<TextInputLayout>(R.id.search_bar)?.visibility = View.GONE
        }

        val title = informationCategory?.title ?: getString(R.string.knowledge_hub_activity_name)
        this.title = title
        initInformationCategoryRecyclerView()
        initSearch()
        subscribe()

        // Signings load only here. Other types load in onResume, which follows onCreate, so they
        // are not requested twice at start.
        if (informationCategory?.type == InformationCategory.Type.Signings) {
            fillList(queryString)
        }
    }


    /**
     * This returns true for every item, so no menu event reaches the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this)
        }
        return true
    }

    private fun subscribe() {

        // Null deliveries are ignored. Otherwise the subcategories become the adapter's sections.
        viewModel.getInformationCategories().observe(this) { practiceCategories: List<Info.Subcategory>? ->
            practiceCategories?.let {
                this.informationCategoryAdapter.subCats = it
            }
        }
        viewModel.getInformationItems().observe(this) { items: List<SubcategoryItem>? ->
            items?.let {
                // Signings pass through filterIfNeeded before reaching the adapter. Other types go
                // in directly.
                if(informationCategory?.type == InformationCategory.Type.Signings) {
                    filterIfNeeded(it)
                }
                else{
                    this.informationCategoryAdapter.items = it as List<T>
                    this.informationCategoryAdapter.notifyDataChanged()
                }
                if(firstTimeLoading) {
                    firstTimeLoading = false
                    if (it.isEmpty())
                        findViewById<TextView>(R.id.emptyListText)?.visibility = View.VISIBLE
                }
            }
        }

        // The loading animation is shown while the view model reports loading and hidden
        // otherwise. Null values leave it unchanged.
        viewModel.getLoading().observe(this) {
            it?.let { isLoading ->
                findViewById<LottieView>(R.id.loadingProgressViewInformationCat)?.visibility =
                    if (isLoading) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }

        }
    }

    // Hides signings the user removed; once none of them are in the list anymore, the removed list is cleared
    fun filterIfNeeded(list: List<SubcategoryItem>){
        val filtered = arrayListOf<SubcategoryItem>()
        list.forEach {
            // Every delivered item must be an Info.InfoItem, otherwise this cast throws
            // ClassCastException.
            val item = it as Info.InfoItem
            if(removedSigning.none { rItem ->  rItem.id == item.id }){
                filtered.add(it)
            }
        }

        // If nothing was filtered out, the removed list is cleared. Example: with ids [1,2,3] and
        // removed [2], two items are kept, so 2 stays removed. A later load of [1,3] keeps all
        // items, so the list is emptied.
        if(filtered.size == list.size){
            removedSigning.clear()
        }

        this.informationCategoryAdapter.items = filtered as List<T>
        this.informationCategoryAdapter.notifyDataChanged()
    }

    override fun onPause() {
        super.onPause()
        if(informationCategory?.type == InformationCategory.Type.Signings) {
            // Saving on pause makes the removals persist across visits to this screen.
            userPrefs.saveRemovedSignings(removedSigning)
        }
    }

    override fun onResume() {
        super.onResume()
        if(informationCategory?.type == InformationCategory.Type.Signings) {
            // The stored list replaces the in-memory one only when preferences return a non-null
            // value.
            userPrefs.removedSignings?.let { removedSigning = it }
        }
        else{
            // Other types reload on every resume with the current query, so returning to this
            // screen refreshes the list.
            fillList(queryString)
        }

        val color = userPrefs.course?.theme?.getPrimaryColor(this, R.color.primary)

        color?.let {
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    it
                )
            )
        }

    }

    fun getStateVars(bundle: Bundle?) {
        // If the bundle is null or lacks ARG_INFORMATION_CATEGORY, the category is left null.
        informationCategory = bundle?.getParcelable(ARG_INFORMATION_CATEGORY)
    }

    override fun onApiError(error: Exception) {
        // The error is logged, and a long snackbar is shown on the root view.
        Log.e("onApiError", error.toString())
        findViewById<ConstraintLayout>(R.id.rootView)?.snack(getString(R.string.information_category_error_could_not_load), Snackbar.LENGTH_LONG)
    }

    protected fun openFragment(fragment: Fragment) {
        // Nothing happens while the course is null.
        course?.let {

            val transaction = supportFragmentManager.beginTransaction()
            val f = supportFragmentManager.findFragmentByTag(FRAGMENTTAG)

            f?.let {
                // Any fragment placed earlier under the tag is detached in the same transaction
                // that replaces the container.
                transaction.detach(it)
            }

            transaction.replace(R.id.information_category_fragment_container, fragment,  FRAGMENTTAG)
            // Adding the transaction to the back stack lets the back button return to the list.
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The category is saved under the same key that getStateVars reads, so a recreated screen
        // keeps it.
        outState.putParcelable(ARG_INFORMATION_CATEGORY, informationCategory)
    }

}
