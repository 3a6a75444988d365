/*
 * Shows a PDF whose URL comes in the url extra. PdfViewModel supplies the loaded File through
 * LiveData, and the viewer renders it while the loader is hidden. isNewPdf compares the URL with
 * the one stored in user prefs and records the new one, which tells the view model whether this
 * file differs from the last one seen.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.taltaza.io.R
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getGraph
import com.taltaza.io.viewmodel.PdfViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import java.io.File
import kotlinx.android.synthetic.main.activity_pdfviewer.*

class PDFViewerActivity : AppCompatActivity() {
    private var url: String? = ""
    private val userPrefs by lazy { getGraph(this)?.userPrefs }
    private val pdfViewModel by lazy { ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(PdfViewModel::class.java) }

    private fun isNewPdf(url: String): Boolean {
        // Side effect: a new URL is saved at once, so a second call with the same URL returns
        // false.
        val result = userPrefs?.fetchPrivacyPolicyUrl() != url
        if (result) {
            userPrefs?.savePrivacyPolicyUrl(url)
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfviewer)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        url = intent.extras?.getString(ARG_URL)

        loaderPDF?.visibleOrGone(true)
        url?.let { url ->
            (pdfViewModel.getLoadedFile(url, isNewPdf(url))).observe(this, {
                loaderPDF?.visibleOrGone(false)
                pdfView.fromFile(File(it.path)).load()
            })
        }

        buttonClose?.setOnClickListener {
            onBackPressed()
        }
    }

    companion object {
        const val ARG_URL = "url"
    }
}
