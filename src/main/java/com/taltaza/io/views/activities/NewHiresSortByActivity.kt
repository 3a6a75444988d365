/*
 * Shows a two-option sort screen for new hires, high or low performance, and returns the chosen
 * SortBy. On start it marks the current choice from the CURRENT_SORT_BY_KEY extra, falling back to
 * the saved filtersSettingNewHires. It also tints the screen with the course theme. Tapping either
 * card marks it, puts the SortBy under SORT_BY_STR_KEY with RESULT_OK and closes the screen.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.SortBy
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor

class NewHiresSortByActivity : BaseActivity() {
    /**
     * Sort order handed in by the launching screen; null when the extra is absent.
     */
    private var currentSortBy: SortBy? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hires_sortby_filter)
        // Leaves the action bar title empty so only the toolbarTitle view shows the heading.
        title = ""
        findViewById<TextView>(R.id.toolbarTitle)?.text = getString(R.string.sort_by)
        val toolbar =
            findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra gives null; an extra of any other type throws ClassCastException on the
        // cast.
        currentSortBy = intent?.extras?.get(NewHiresFiltersActivity.CURRENT_SORT_BY_KEY) as SortBy?
        setCourseTheme()
        fetchFilterSetting()
        addListeners()
    }
    /**
     * The title's text color changes only when the course has a theme; otherwise it keeps its
     * layout color.
     */
    private fun setCourseTheme() {
        val course = userPrefs.course
        val toolbarBackColor = course?.theme?.let {
            it.getPrimaryColor(this, R.color.primary)
        } ?: run {
            ContextCompat.getColor(this, R.color.primary)
        }

        course?.theme?.let {
            val textColor = it.getPrimaryContrastColor(this, R.color.primary)
            findViewById<TextView?>(R.id.toolbarTitle)?.setTextColor(textColor)
        }
        findViewById<ConstraintLayout?>(R.id.rootView)?.setBackgroundColor(toolbarBackColor)
        // Drawable alpha runs from 0 to 255, so 25 leaves only a faint tint of the toolbar color.
        findViewById<ConstraintLayout?>(R.id.rootView)?.background?.alpha = 25
    }

    /**
     * Each card returns its choice at once. INVISIBLE keeps the other indicator's space, so the
     * cards do not shift before the screen closes.
     */
    private fun addListeners() {
        findViewById<CardView>(R.id.highPerformanceCard).onClick {
            findViewById<AppCompatImageView>(R.id.selectedImgHighPerformance).visibility = View.VISIBLE
            this.findViewById<AppCompatImageView>(R.id.selectedImgLowPerformance).visibility = View.INVISIBLE
            val returnIntent = Intent()
            returnIntent.putExtra(NewHiresFiltersActivity.SORT_BY_STR_KEY, SortBy.HighPerformance)
            setResult(Activity.RESULT_OK, returnIntent)
            // Lets any exit transition finish before the activity goes.
            finishAfterTransition()
        }
        findViewById<CardView>(R.id.lowPerformanceCard).onClick{
            findViewById<AppCompatImageView>(R.id.selectedImgLowPerformance).visibility = View.VISIBLE
            this.findViewById<AppCompatImageView>(R.id.selectedImgHighPerformance).visibility = View.INVISIBLE
            val returnIntent = Intent()
            returnIntent.putExtra(NewHiresFiltersActivity.SORT_BY_STR_KEY, SortBy.LowPerformance)
            setResult(Activity.RESULT_OK, returnIntent)
            finishAfterTransition()
        }

    }
    /**
     * Precedence is the intent value, then the saved setting, then no mark. Any value other than
     * HighPerformance marks low. Example: with no intent value and a saved LowPerformance, only
     * the low indicator shows.
     */
    private fun fetchFilterSetting(){
        if(currentSortBy != null) {
            when (currentSortBy) {
                SortBy.HighPerformance -> {
                    findViewById<AppCompatImageView>(R.id.selectedImgHighPerformance).visibility = View.VISIBLE
                    this.findViewById<AppCompatImageView>(R.id.selectedImgLowPerformance).visibility = View.INVISIBLE
                }
                else -> {
                    findViewById<AppCompatImageView>(R.id.selectedImgLowPerformance).visibility = View.VISIBLE
                    this.findViewById<AppCompatImageView>(R.id.selectedImgHighPerformance).visibility = View.INVISIBLE
                }
            }
        }else if(getGraph().userPrefs.filtersSettingNewHires!=null){
            // The setting is read again here, so the elvis return covers a null on this second
            // read.
            val filtersSettingNewHires = getGraph().userPrefs.filtersSettingNewHires ?: return
            when (filtersSettingNewHires.sortBy) {
                SortBy.HighPerformance -> {
                    findViewById<AppCompatImageView>(R.id.selectedImgHighPerformance).visibility = View.VISIBLE
                    this.findViewById<AppCompatImageView>(R.id.selectedImgLowPerformance).visibility = View.INVISIBLE
                }
                else -> {
                    findViewById<AppCompatImageView>(R.id.selectedImgLowPerformance).visibility = View.VISIBLE
                    this.findViewById<AppCompatImageView>(R.id.selectedImgHighPerformance).visibility = View.INVISIBLE
                }
            }
        }else{
            // With neither source set, both indicators stay hidden until a card is tapped.
            findViewById<AppCompatImageView>(R.id.selectedImgHighPerformance).visibility = View.INVISIBLE
            this.findViewById<AppCompatImageView>(R.id.selectedImgLowPerformance).visibility = View.INVISIBLE
        }
    }
}
