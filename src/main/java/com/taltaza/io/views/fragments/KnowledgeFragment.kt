/*
 * Shows the knowledge categories of the course stored in user prefs, styled with that course's
 * theme colour, logo and background image. `onViewCreated` draws these visuals, then attaches the
 * adapter, then observes the view model's loading flag and item list, then requests the items. The
 * list observer refills the adapter and switches between the list and an empty-state text. Tapping
 * a row opens one of two activities based on the item's type, passes the item along, and logs an
 * analytics event.
 */
package com.taltaza.io.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.KnowledgeItemViewHolder
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.observe
import com.taltaza.io.getGraph
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.ARG_INFORMATION_CATEGORY
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.viewmodel.KnowledgeViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.InformationCategoryActivity
import com.taltaza.io.views.activities.InformationCategoryPeopleActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.fragment_knowledge.*

class KnowledgeFragment : Fragment(), GenericAdapter.ClickListener<InformationCategory> {

    // Kotlin `lazy` keeps its first result, so if this is first read while the fragment has no
    // context, null is stored for the fragment's lifetime.
    val userPrefs: UserPrefsInterface? by lazy { context?.getGraph()?.userPrefs }

    // The view model is scoped to this fragment; `requireContext` throws if this is first read
    // while detached, which does not happen when first use comes from `onViewCreated`.
    private val viewModel by lazy {
        val factory = ViewModelFactory.getInstance(requireContext())
        ViewModelProvider(this, factory).get(KnowledgeViewModel::class.java)
    }

    // Built when the fragment is constructed, with this fragment as the row click listener, so
    // taps reach `onClicked`.
    private val knowledgeAdapter = GenericAdapter(
        holderGenerator = { view -> KnowledgeItemViewHolder(view) },
        clickListener = this,
        layoutIdRes = R.layout.viewholder_knowledge_item
    )

    // Does nothing without a stored course; otherwise sends the course id and the localized string
    // resource to the view model.
    private fun getKnowledgeItems() {
        val companyId = userPrefs?.course?.id ?: return
        context?.getString(R.string.knowledge_files_text)?.let {
            viewModel.getKnowledgeItems(companyId, it)
        }
    }

    private fun initKnowledgeRecyclerView() {
        knowledgeRecyclerView.setHasFixedSize(false)
        knowledgeRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        knowledgeRecyclerView.adapter = knowledgeAdapter
    }

    private fun subscribe() {
        // A null loading value leaves the loader as it was.
        viewModel.getLoading().observe(viewLifecycleOwner) {
            when (it) {
                true -> {
                    knowledgeLoader?.visibility = View.VISIBLE
                }
                false -> {
                    knowledgeLoader?.visibility = View.GONE
                }
                null -> {
                    // nothing
                }
            }
        }
        // A null list is skipped, so the rows already shown stay on screen.
        viewModel.getKnowledgeItems().observe(viewLifecycleOwner) {
            it?.let {
                updateKnowledgeItemsList(it)
            }
        }
    }

    private fun updateKnowledgeItemsList(items: List<InformationCategory>) {
        // The whole list is replaced and every row redrawn; an empty list hides the recycler and
        // shows the empty-state text instead.
        knowledgeAdapter.setItems(items)
        knowledgeAdapter.notifyDataSetChanged()
        when (items.isEmpty()) {
            true -> {
                knowledgeRecyclerView?.visibility = View.GONE
                nothing_to_see_empty_knowledgehub_text?.visibility = View.VISIBLE
            }
            false -> {
                knowledgeRecyclerView?.visibility = View.VISIBLE
                nothing_to_see_empty_knowledgehub_text?.visibility = View.GONE
            }
        }
    }

    override fun onClicked(item: InformationCategory) {
        // Only `People` items open the people screen; every other type goes to the general
        // category screen.
        val intent = if (item.type != InformationCategory.Type.People) {
            Intent(activity, InformationCategoryActivity()::class.java)
        } else {
            Intent(activity, InformationCategoryPeopleActivity()::class.java)
        }
        // The whole item goes into the intent, so `InformationCategory` must be a type `putExtra`
        // accepts.
        intent.putExtra(ARG_INFORMATION_CATEGORY, item)
        context?.startActivity(intent)

        // If the context is gone by now, `onClicked` returns before logging, although the activity
        // may already have been started.
        context?.getGraph()?.analyticsService?.logAnalyticsEvent(
            context ?: return,
            event = "opened_knowledge_item"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_knowledge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a course the method returns early, so the list is never attached, observed or
        // loaded.
        val course = userPrefs?.course ?: return

        course.theme?.let { theme ->
            context?.let { ctx ->
                rootView?.setBackgroundColor(theme.getPrimaryColor(ctx, R.color.primary))
                // The alpha is 255 × 0.1 = 25.5, truncated to 25, so the theme colour shows at
                // about 10% opacity.
                rootView?.background?.alpha = (255 * 0.1).toInt()
            }
        }

        course.companyLogo?.let { logo ->
            logoKnowledge.isVisible = true
            // `DiskCacheStrategy.DATA` caches the downloaded source data rather than resized
            // results.
            Glide
                .with(requireContext())
                .load(GlideUrlWithQueryParameter(logo))
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.placeholder_image)
                )
                .transition((DrawableTransitionOptions.withCrossFade()))
                .into(logoKnowledge)
        }

        course.backgroundUrl?.let { backgroundUrl ->
            Glide
                .with(requireContext())
                .load(GlideUrlWithQueryParameter(backgroundUrl))
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.placeholder_image)
                )
                .transition((DrawableTransitionOptions.withCrossFade()))
                .into(backgroundImageView)
        }

        with(course) {
            // Both views are hidden only when both are missing; if just one is missing, its view
            // keeps its layout visibility.
            if (companyLogo == null && backgroundUrl == null) {
                backgroundImageView?.visibility = View.GONE
                logoKnowledge?.visibility = View.GONE
            }
        }

        // The adapter is attached before the observers can deliver items, and the fetch starts
        // last.
        initKnowledgeRecyclerView()
        subscribe()
        getKnowledgeItems()
    }

    companion object {
        /**
         * Takes no arguments, because the fragment reads everything it needs from user prefs.
         */
        fun newInstance(): KnowledgeFragment {
            return KnowledgeFragment()
        }
    }
}
