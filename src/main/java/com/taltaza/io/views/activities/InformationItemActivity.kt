/*
 * Shows one knowledge item from a course: it is started with an item and a category title, it
 * records that the item was viewed, and it puts the item in a detail fragment. onCreate restores
 * the item, user and title into fields, from the launch Intent the first time or from the saved
 * Bundle after recreation. onSaveInstanceState writes the same three keys back. onResume uses the
 * restored item to show the fragment, or closes the screen if there is none.
 */
package com.taltaza.io.views.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.Info
import com.taltaza.io.models.User
import com.taltaza.io.viewmodel.InformationCategoryViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.InformationCategoryDetailFragment

class InformationItemActivity : BaseActivity()  {
  /**
   * Lazily created, so the factory runs on first use in onCreate, after the Activity has a
   * context.
   */
  private val viewModel by lazy {
    ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(InformationCategoryViewModel::class.java)
  }
  companion object {
    private val ARG_ITEM = "item"
    private val ARG_CATEGORY_TITLE = "cat_title"
    val ARG_USER = "user"
    val ARG_IS_KNOWLEDGE_ITEM = "isknowledgeitem"
    val ARG_FRAGMENT_INFO_ITEM = "fragmentinfoitem"
    /**
     * The only launch path shown here; it never puts ARG_USER, so person is filled only from a
     * saved Bundle that holds that key.
     */
    fun startActivity(context: Context, item: Info.InfoItem, categoryTitle : String?) {
      val intent = Intent(context, InformationItemActivity::class.java)
      intent.putExtra(ARG_ITEM, item)
      intent.putExtra(ARG_CATEGORY_TITLE, categoryTitle)
      context.startActivity(intent)
    }
  }
  var item: Info.InfoItem? = null
  var person: User? = null
  var categoryTitle : String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_information_item)

    // With no stored course, onCreate stops before reading state, so item stays null and onResume
    // then finishes the Activity.
    val course = userPrefs.course ?: return
    val theme = course.theme
    if (theme != null) {
      findViewById<CoordinatorLayout>(R.id.rootView)?.setBackgroundColor(theme.getPrimaryColor(this, R.color.primary))
      // Alpha runs from 0 to 255, so 25 leaves the theme colour at about 10% opacity as a faint
      // tint.
      findViewById<CoordinatorLayout>(R.id.rootView)?.background?.alpha = 25
    }

    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // On a first launch the values come from the Intent extras; on recreation they come from the
    // Bundle that onSaveInstanceState filled.
    getStateVars(if(savedInstanceState == null) intent.extras else savedInstanceState)
    title = categoryTitle ?: getString(R.string.knowledge_hub_activity_name)
    // The view is reported only when the item has an id; a missing category title is sent as an
    // empty string.
    item?.id?.let {viewModel.postKnowledgeItemViewed(course.id, it.toLong(), categoryTitle?:"")}
  }

  /**
   * onResume calls this on every resume, so the old fragment with the same tag is removed first;
   * otherwise a new copy would be stacked each time.
   */
  private fun openFragment(fragment : Fragment) {
    val transaction = supportFragmentManager.beginTransaction()

    //remove any existing stacked same fragments
    val currentfragment = supportFragmentManager.findFragmentByTag(ARG_FRAGMENT_INFO_ITEM)
    if(currentfragment != null)
      transaction.remove(currentfragment)
    transaction.add(R.id.fragment_container, fragment, ARG_FRAGMENT_INFO_ITEM)
    transaction.addToBackStack(null)
    transaction.commit()
  }


  fun getStateVars(saved: Bundle?) {
    item = saved?.getParcelable(ARG_ITEM)
    person = saved?.getParcelable(ARG_USER)
    categoryTitle = saved?.getString(ARG_CATEGORY_TITLE)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    outState.putParcelable(ARG_ITEM, item)
    outState.putParcelable(ARG_USER, person)
    outState.putString(ARG_CATEGORY_TITLE, categoryTitle)
  }

  /**
   * Any back press closes the whole Activity, not only the fragment entry that openFragment put on
   * the back stack.
   */
  override fun onBackPressed() {
    super.onBackPressed()
    finish()
  }
  override fun onApiError(error: Exception) {

  }
  override fun onResume() {
    super.onResume()
    if(item != null) {
      openFragment(InformationCategoryDetailFragment.newInstance(item!!))
    } else {
      finish()
    }
    getGraph().analyticsService.logScreen(this, "knowledge_item_detail")
  }

  /**
   * Every menu item, including the Up arrow, simply finishes the Activity.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    super.onOptionsItemSelected(item)
    finish()
    return true
  }



}
