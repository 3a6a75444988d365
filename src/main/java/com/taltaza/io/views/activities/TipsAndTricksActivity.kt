/*
 * Shows a searchable grid of manager tips for the user's course, tinted with the course colour and
 * topped by its logo and background. onCreate builds the grid, subscribes to the view model's tips
 * and loading streams, wires up the search box, and then requests tips with an empty query. Every
 * later search goes through ManagerViewModel.getTipsAndTricks, and its result comes back through
 * the tipsAndTricks observer. That observer flattens the response into one list of category
 * headers and tips, which both the adapter and the span lookup read, so each header fills a whole
 * row. Tapping a tip opens TipFragment over the activity's content.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.ManagerTipViewHolder
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getGraph
import com.taltaza.io.models.ManagerTip
import com.taltaza.io.models.ManagerTipCategory
import com.taltaza.io.models.ManagerTipItem
import com.taltaza.io.models.TipsAndTricksResponse
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.TipFragment
import kotlinx.android.synthetic.main.activity_tips_and_tricks.*
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class TipsAndTricksActivity : BaseActivity(), GenericAdapter.ClickListener<ManagerTipItem> {
    private val viewModel: ManagerViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(ManagerViewModel::class.java)
    }
    /**
     * Created with this activity as its click listener, so taps arrive in onClicked. The span
     * lookup reads this same items list, so it must hold the list built by
     * orderItemsAndCheckCategories.
     */
    private var tipsAndTricksAdapter: GenericAdapter<ManagerTipItem> = GenericAdapter({ ManagerTipViewHolder(it) }, this, R.layout.viewholder_tip_and_trick)

    private fun initRecyclerView() {
        val manager = GridLayoutManager(this@TipsAndTricksActivity, 2)
        // Category headers take the full row, tips share it two by two
        manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: items [tip, header, tip, tip] lay out as the first tip alone in half a
                // row, the header on its own row, then the last two tips side by side.
                return if (tipsAndTricksAdapter.items[position] is ManagerTipCategory) 2 else 1
            }
        })
        tipsAndTricksGrid!!.layoutManager = manager
        tipsAndTricksGrid!!.adapter = tipsAndTricksAdapter
        tipsAndTricksGrid!!.setHasFixedSize(false)
        tipsAndTricksGrid!!.isNestedScrollingEnabled = false
    }

    override fun onApiError(error: Exception) {
    }

    private fun initSearch() {
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // This runs on every edit, so each keystroke logs the event and sends a new
                // request with the trimmed text.
                getGraph(this@TipsAndTricksActivity).analyticsService.logAnalyticsEvent(this@TipsAndTricksActivity, "search_tips_tricks")
                val s = searchEditText.text.trim().toString()
                viewModel.getTipsAndTricks(s)
            }
        })
        searchEditText?.setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                // Unlike afterTextChanged, this path sends the query untrimmed. It then hides the
                // keyboard and drops focus, and returning true marks the search action as handled.
                val s = searchEditText?.text.toString()
                viewModel.getTipsAndTricks(s)
                hideKeyboard()
                searchEditText?.clearFocus()
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * Puts uncategorised tips first, then each non-empty subcategory
     * (ordered by sequence) followed by its tips.
     */
    private fun orderItemsAndCheckCategories(managerTips: TipsAndTricksResponse): List<ManagerTipItem> {
        val tipsSortedByCategory = mutableListOf<ManagerTipItem>()
        // Tips without a subcategory land under the null key. Tips whose subcategoryId matches
        // none of the listed subcategories are never added to the result.
        val groupBy = managerTips.tips.groupBy { it.subcategoryId }
        groupBy[null]?.let { tipsSortedByCategory.addAll(it) }
        val managerTipCategories = managerTips.subCategories.sortedBy { it.sequence }
        for (category in managerTipCategories) {
            // Example: tips A(null), B(2) and C(1), with subcategory 1 at sequence 5 and
            // subcategory 2 at sequence 3, give [A, header 2, B, header 1, C].
            val tipsByCategory = groupBy[category.id] ?: continue
            if (tipsByCategory.isEmpty()) continue
            tipsSortedByCategory.add(category)
            tipsSortedByCategory.addAll(tipsByCategory)
        }
        return tipsSortedByCategory
    }

    private fun subscribe() {
        observe(viewModel.tipsAndTricks, this) {
            if (it != null) {
                // The empty message follows the raw tips list, not the ordered one.
                if (it.tips.isEmpty()) {
                    emptyListTextTips?.visibleOrGone(true)
                } else {
                    emptyListTextTips?.visibleOrGone(false)
                }
                val tipsSortedByCategory = orderItemsAndCheckCategories(it)
                tipsAndTricksAdapter.setItems(tipsSortedByCategory)
                tipsAndTricksGrid?.adapter = tipsAndTricksAdapter
            }
        }
        observe(viewModel.loadingTipsAndTricks, this) {
            // A null value is ignored, which leaves the progress view as it was.
            if (it != null)
                loadingProgressView?.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    override fun onClicked(item: ManagerTipItem) {
        // Category headers are rows in the adapter too, but only ManagerTip items open anything.
        if (item is ManagerTip) {
            val fragment = TipFragment.newInstance(item)
            // Replacing android.R.id.content puts the fragment over the whole layout. The
            // back-stack entry lets Back return to the grid.
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips_and_tricks)
        title = getString(R.string.tips_and_tricks_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val course = userPrefs.getCourse()
        // The elvis branch covers a missing course or theme. getPrimaryColor also receives
        // R.color.primary as its own fallback.
        val primaryColor = course?.theme?.getPrimaryColor(this, R.color.primary) ?: androidx.core.content.ContextCompat.getColor(this, R.color.primary)
        rootView?.setBackgroundColor(primaryColor)
        // An alpha of 25 out of 255 leaves the tint about 10% opaque, so it stays faint behind the
        // content.
        rootView?.background?.alpha = 25

        if(course?.companyLogo != null) {
            logoManager.visibility = View.VISIBLE
            Glide.with(this)
                .load(GlideUrlWithQueryParameter(course.companyLogo))
                .apply(RequestOptions().error(R.drawable.placeholder_image))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(logoManager)
        }
        if (course?.backgroundUrl != null) {
            Glide.with(this)
                .load(GlideUrlWithQueryParameter(course.backgroundUrl))
                .apply(RequestOptions().error(R.drawable.placeholder_image))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(backgroundImageView)
        }
        // Both image views are hidden only when the course has neither image. With just one image,
        // the other view keeps its layout state.
        if(course?.companyLogo == null && course?.backgroundUrl == null) {
            backgroundImageView?.visibility = View.GONE
            logoManager?.visibility = View.GONE
        }
        // The grid is set up before subscribe so the first result has an adapter to fill. The
        // empty query at the end triggers the first load.
        initRecyclerView()
        subscribe()
        initSearch()
        viewModel.getTipsAndTricks("")
    }
}
