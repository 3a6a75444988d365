/*
 * Shows the active course's favorite pages as one vertical list and opens a tapped favorite in the
 * page reader. onResume loads favorites in the background. updateFavoritesList then drops empty
 * groups, stamps each page with its group's chapter and story ids, and hands the pages and groups
 * to the adapter. A tap returns through onClicked, which uses those stamped ids to fetch the
 * story's chapters and then the chapter's pages. It starts PagesActivity only when both are found,
 * and any failure ends in showGenericError or a snackbar.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltaza.io.R
import com.taltaza.io.adapter.FavoritePageAdapter
import com.taltaza.io.extensions.snack
import com.taltaza.io.getGraph
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.FavoritePage
import com.taltaza.io.models.FavoriteResponse
import com.taltaza.io.models.Page
import com.taltaza.io.models.Response
import com.taltaza.io.models.getPrimaryColor
import com.google.android.material.snackbar.Snackbar
import org.jetbrains.anko.doAsync
import kotlinx.android.synthetic.main.activity_favorites.*

class FavoritesActivity : BaseActivity(), FavoritePageAdapter.ClickListener<FavoritePage> {

    // The adapter gets the activity as its click listener and a factory that wraps each inflated
    // item view in a FavoritePageItemViewHolder; initFavoritePagesList attaches it to the list.
    private val adapter = FavoritePageAdapter({ itemView -> FavoritePageItemViewHolder(itemView) },
            this, R.layout.viewholder_favorites_item)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        title = getString(R.string.favorites)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without an active course the screen stops here, so neither the theme tint nor the list
        // setup runs; getFavorites makes the same check and loads nothing.
        val activeCourse = userPrefs.course ?: return

        activeCourse.theme?.let {
            rootView?.setBackgroundColor(it.getPrimaryColor(this, R.color.primary))
            // Drawable alpha runs from 0 to 255, so 25 leaves the course color at roughly a tenth
            // of full strength as a faint background wash.
            rootView?.background?.alpha = 25
        }

        initFavoritePagesList()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list reflects changes made while another screen was in
        // front.
        doAsync { getFavorites() }
        getGraph(this).analyticsService.logScreen(this, "favorite_screen")
    }

    // Every menu item is treated like the up arrow enabled in onCreate and closes the screen.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        finish()
        return true
    }

    private fun initFavoritePagesList() {
        favoritesListRecyclerView.isNestedScrollingEnabled = false
        favoritesListRecyclerView.setHasFixedSize(false)
        favoritesListRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        favoritesListRecyclerView.adapter = adapter
    }

    private fun getFavorites() {
        val activeCourse = userPrefs.course ?: return
        val courseId = activeCourse.id
        // The error half of the response is ignored; a null list counts as a failure, while an
        // empty list goes on to the empty-state branch of updateFavoritesList.
        getGraph(this).userService.getFavoritePages(courseId, null) { (favoriteResponses, _): Response<List<FavoriteResponse>> ->
            favoritesLoader?.visibility = View.GONE
            when (favoriteResponses) {
                null -> {
                    showGenericError()
                }
                else -> {
                    updateFavoritesList(favoriteResponses)
                }
            }
        }
    }

    private fun updateFavoritesList(favoritesResponses: List<FavoriteResponse>) {
        val favoriteResponseList = ArrayList<FavoriteResponse>()
        // Groups without pages are dropped, so a response made only of empty groups shows the
        // empty-state text instead of the list.
        for (favoriteResponse in favoritesResponses) {
            if (favoriteResponse.pages.isNotEmpty()) {
                favoriteResponseList.add(favoriteResponse)
            }
        }
        val favoritePages = ArrayList<FavoritePage>()
        val subCats = ArrayList<FavoriteResponse>()

        if (favoriteResponseList.isNotEmpty()) {
            for (favoritePageResponse in favoriteResponseList) {
                subCats.add(favoritePageResponse)
                for (page in favoritePageResponse.pages) {
                    // The group's chapter and story ids are copied onto each page because
                    // onClicked receives only the page and needs both ids to locate it.
                    page.chapterId = favoritePageResponse.chapterId
                    page.storyId = favoritePageResponse.storyId
                    favoritePages.add(page)
                }
            }
            adapter.items = favoritePages
            adapter.subCats = subCats
            adapter.notifyDataChanged()
            favoritesListRecyclerView?.visibility = View.VISIBLE
            emptyFavoritesListText?.visibility = View.GONE
        } else {
            favoritesListRecyclerView?.visibility = View.GONE
            emptyFavoritesListText?.visibility = View.VISIBLE
        }
    }

    override fun onApiError(error: Exception) {
        showGenericError()
    }

    internal fun showGenericError() {
        favoritesListRecyclerView?.snack(getString(R.string.error_server), Snackbar.LENGTH_INDEFINITE)
        favoritesLoader.visibility = View.GONE
    }

    override fun onClicked(item: FavoritePage) {
        // A page missing either id cannot be located, so the tap is ignored with no loader and no
        // message.
        val chapterId = item.chapterId?.toLong() ?: return
        val storyId = item.storyId?.toLong() ?: return
        favoritesLoader.visibility = View.VISIBLE
        getGraph(this).storyService.fetchChapters(storyId) { (chapters, _): Response<List<Chapter>> ->
            if (chapters != null) {
                var activeChapter: Chapter? = null
                // Keeps the last chapter whose id matches; with no match activeChapter stays null
                // and a generic error is shown.
                for (chapter in chapters) {
                    if (chapter.id == item.chapterId?.toLong()) {
                        activeChapter = chapter
                    }
                }
                if (activeChapter != null) {
                    getGraph(this).storyService.fetchPages(chapterId) { (pages, _): Response<List<Page>> ->
                        favoritesLoader.visibility = View.GONE
                        when (pages) {
                            null -> {
                                showGenericError()
                            }
                            else -> {
                                var activePage: Page? = null
                                // Same scan for the tapped page by id; PagesActivity receives the
                                // found page's sequence, not its id, together with the whole
                                // chapter.
                                for (page in pages) {
                                    if (page.id == item.id) {
                                        activePage = page
                                    }
                                }
                                if (activePage != null) {
                                    val intent = Intent(this, PagesActivity::class.java)
                                    intent.putExtra("active_chapter", activeChapter)
                                    intent.putExtra("active_page_sequence", activePage.sequence)
                                    startActivity(intent)
                                } else {
                                    // The chapter loaded but no longer holds this page, which gets
                                    // its own message rather than the generic server error.
                                    rootView.snack(getString(R.string.favorite_page_not_available))
                                }
                            }
                        }
                    }
                } else {
                    showGenericError()
                }
            } else {
                showGenericError()
            }
        }
    }
}
