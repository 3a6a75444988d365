/*
 * Runs a three-step guided tour over the title, the large page image and the description the first
 * time the screen gains focus. onWindowFocusChanged waits until the window is focused, then calls
 * setupDialog, which calls getDialog to build and start the showcase sequence.
 */
package com.taltaza.io.views.activities

import android.graphics.Rect
import android.os.Bundle
import com.taltaza.io.R
import kotlin.random.Random
import kotlinx.android.synthetic.main.activity_tryout.*
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class TryOutActivity : androidx.appcompat.app.AppCompatActivity() {
    /**
     * Random with a fixed seed yields the same number on every run, so this sequence id stays the
     * same across launches.
     */
    private val SHOWCASE_ID = Random(100).nextLong().toString()

    private var showcaseStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tryout)
    }

    /**
     * Sets up the showcase dialog once the window first gains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // The sequence is built only the first time the window gains focus.
        if (hasFocus && !showcaseStarted) {
            showcaseStarted = true
            setupDialog()
        }
    }


    private fun setupDialog() {
        val rect = Rect()

        pageImageViewLarge.getDrawingRect(rect);

        //Convert the image bounds into the scroll view's coordinates
        this.scrollBasicPage.offsetDescendantRectToMyCoords(pageImageViewLarge, rect)
        getDialog()
    }

    private fun getDialog() {

        //sequence config
        val config = ShowcaseConfig()

        // The library waits 500 ms before showing each step of the sequence.
        config.setDelay(500)

        //Then just create the sequence
        val sequence = MaterialShowcaseSequence(this, SHOWCASE_ID)

        sequence.setConfig(config)
        sequence.addSequenceItem(titleView, "This is the title", "GOT IT")

        sequence.addSequenceItem(MaterialShowcaseView.Builder(this)
                .setSkipText("SKIP")
                .setTarget(pageImageViewLarge)
                .setDismissText("GOT IT")
                .setContentText("Look at this image!")
                .build())

        sequence.addSequenceItem(MaterialShowcaseView.Builder(this)
                .setTarget(descriptionView)
                .setDismissText("GOT IT")
                .setContentText("Description is here")
                .build())

        sequence.start()

        // This clears the library's stored record of which showcases were shown, right after
        // starting, so the tour can appear again on later visits instead of only once for this id.
        MaterialShowcaseView.resetAll(this)
    }

}
