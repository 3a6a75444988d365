/*
 * Lists the languages for the current course and the app's own languages, and lets the user choose
 * a course language. onCreate tints the screen and sets up both lists, but stops early if no
 * course is stored. onResume fetches the course languages each time and fills the first list. A
 * tap on a course language sends it to the course service and shows a progress animation until the
 * callback returns. The callback returns the chosen language as a result string to the calling
 * Activity and closes the screen; onPause hides the progress animation.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.AppLanguageItemViewHolder
import com.taltaza.io.adapter.viewHolder.LanguageItemViewHolder
import com.taltaza.io.models.LanguageTaltaza
import com.taltaza.io.models.Response
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.services.CourseService
import com.taltaza.io.util.AppLanguageHelper
import com.taltaza.io.views.widgets.LottieView

class LanguageSelectorActivity : BaseActivity(), GenericAdapter.ClickListener<LanguageTaltaza> {

  private val courseService : CourseService by lazy { getGraph().courseService }
  /**
   * Course languages; taps are sent to this Activity's onClicked.
   */
  private val adapter = GenericAdapter({LanguageItemViewHolder(it)}, this, R.layout.viewholder_language_item)
  /**
   * App languages; a null listener means taps on these rows do not reach onClicked.
   */
  private val appLanguageAdapter = GenericAdapter({AppLanguageItemViewHolder(it)}, null, R.layout.viewholder_language_item)
  /**
   * Built when the Activity object is constructed, before onCreate runs.
   */
  private val appLanguagesHelper = AppLanguageHelper(this)
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_language_selector)
    title = getString(R.string.language)

    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    val course = userPrefs.course ?: return
    val theme = course.theme
    if (theme != null) {
      findViewById<NestedScrollView>(R.id.rootView)?.setBackgroundColor(theme.getPrimaryColor(this, R.color.primary))
      findViewById<NestedScrollView>(R.id.rootView)?.background?.alpha = 25
    }
    setupAppLanguages()
    loadLanguages()

  }

  /**
   * Only sets up the list; its items arrive later from the fetch in onResume.
   */
  private fun loadLanguages() {
    val languageSelectorRecycleView = findViewById<RecyclerView>(R.id.languageSelectorRecycleView)
    languageSelectorRecycleView.isNestedScrollingEnabled = false
    // The size is not fixed because the item count changes when the fetch result arrives.
    languageSelectorRecycleView.setHasFixedSize(false);
    languageSelectorRecycleView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    languageSelectorRecycleView.adapter = adapter
  }

  private fun setupAppLanguages() {
    //Setup App Language Adapter
    val appLanguageSelectorRecyclerView = findViewById<RecyclerView>(R.id.appLanguageSelectorRecyclerView)
    // Nested scrolling is turned off so this list scrolls with the outer NestedScrollView.
    appLanguageSelectorRecyclerView.isNestedScrollingEnabled = false
    appLanguageSelectorRecyclerView.setHasFixedSize(false)
    appLanguageSelectorRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    appLanguageSelectorRecyclerView.adapter = appLanguageAdapter
    appLanguageAdapter.items = appLanguagesHelper.getAppLanguages()
    appLanguageAdapter.notifyDataSetChanged()
  }

  private fun updateLanguageList(languagelistItems: List<LanguageTaltaza>?) {
    // A null list is treated as empty, which clears rows shown earlier.
    val list = languagelistItems ?: emptyList()
    adapter.items = list
    adapter.notifyDataSetChanged()
  }

  override fun onApiError(error:  Exception) {

  }

  /**
   * Reads the course field from the base class, not userPrefs directly; without one the tap does
   * nothing.
   */
  override fun onClicked(item: LanguageTaltaza) {
    val course = course
    if(course == null) {
      return
    }
    findViewById<LottieView>(R.id.languageProgress).visibility = View.VISIBLE
    try {
      item.code?.let { code ->
        courseService.setLanguage(course.id, code, { response: Response<LanguageTaltaza> ->
          val selectedLanguage = userPrefs.course?.selectedLanguage
          // For example, a stored language titled Spanish with code "es" gives "Spanish(ES)"; a
          // missing language gives "null(null)".
          setResult(Activity.RESULT_OK, intent.putExtra("result", "${selectedLanguage?.title}(${selectedLanguage?.code?.toUpperCase()})"))
          findViewById<LottieView>(R.id.languageProgress).visibility = View.GONE
          finish()
          getGraph().analyticsService.logAnalyticsEvent(this, "selected_a_language")
        })
      }
    } catch (ex : Exception) {
      // If issuing the request throws, the caller gets RESULT_CANCELED and the Intent carries no
      // result string.
      setResult(Activity.RESULT_CANCELED, intent)
      finish()
    }

  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    // Returning true lets the options menu be shown.
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    super.onOptionsItemSelected(item)
    finish()
    return true
  }

  override fun onResume() {
    super.onResume()
    val course = userPrefs.course
    if(course == null) {
      return
    }

    // This runs on every resume, so the list is refreshed after returning to the screen; languages
    // with no code are dropped because onClicked needs a code.
    courseService.fetchLanguages(course.id, { response: Response<List<LanguageTaltaza>> ->
      response.data?.filter { it.code != null }?.let {
        this.updateLanguageList(it)
      }
    })
    getGraph().analyticsService.logScreen(this, "language_selector")
  }

  override fun onPause() {
    super.onPause()
    // Hides the progress animation if the Activity leaves the foreground while a language change
    // is still pending.
    findViewById<LottieView>(R.id.languageProgress).visibility = View.GONE
  }

}
