package com.taltaza.io.views.activities

import android.graphics.Rect
import android.os.Bundle
import com.taltaza.io.R
import kotlin.random.Random
import kotlinx.android.synthetic.main.activity_tryout.*
import uk.co.deanwild.materialshowcaseview.f_2
import uk.co.deanwild.materialshowcaseview.g_2
import uk.co.deanwild.materialshowcaseview.k_2

class TryOutActivity : androidx.appcompat.app.d_2() {
    /**
     * A fixed seed of 100 yields the same number on every run, so every instance gets the same
     * SHOWCASE_ID.
     */
    private val SHOWCASE_ID = Random(100).nextLong().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tryout)
    }

    /**
     * Sets up the showcase dialog once the window gains or loses focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // hasFocus is not checked, so the sequence is built again on every gain and every loss of
        // focus.
        setupDialog()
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
        val config = k_2()

        config.j(500)

        //Then just create the sequence
        val sequence = f_2(this, SHOWCASE_ID)

        sequence.f(config)
        sequence.b(titleView, "This is the title", "GOT IT")

        sequence.d(g_2.d_2(this)
                .h("SKIP")
                .i(pageImageViewLarge)
                .d("GOT IT")
                .c("Look at this image!")
                .a())

        sequence.d(g_2.d_2(this)
                .i(descriptionView)
                .d("GOT IT")
                .c("Description is here")
                .a())

        sequence.j()

        g_2.x(this)
    }

}
