/*
 * Shows one ranking entry's text in at most three lines, with an enlarge button that is visible
 * only when the text is cut off. setData stores the id, fixed and draggable values and sets the
 * text. After the view lays the text out, setData checks whether the last line is ellipsized and
 * toggles the button. Tapping the button opens a dialog with the full text and a shrink button
 * that dismisses it. The init block also records the view's width once it has been measured.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.taltaza.io.R
import com.taltaza.io.extensions.afterMeasured

import kotlinx.android.synthetic.main.view_ranking_item.view.*

class RankingItem @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0

) : RelativeLayout(context, attrs, defStyleAttr) {

    var id: Long = 0
    // Set by the afterMeasured callback in init; stays 0 until then.
    var orignalWidth = 0
    var fixed = ""
    var draggable = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.view_ranking_item, this, true)

        // Make background transparent
        background = null

        // Store original width
        afterMeasured {
            orignalWidth = width
        }
        findViewById<ImageButton>(R.id.buttonRankingEnlargeText)?.setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            val dialogView: View =
                    LayoutInflater.from(context).inflate(R.layout.dialog_assign, null)
            builder.setView(dialogView)
            val cardText: TextView = dialogView.findViewById<View>(com.taltaza.io.roland.R.id.cardText) as TextView
            // The text is read when the button is tapped, so the dialog shows whatever the latest
            // setData call put in the view.
            cardText.text = contentTextRanking.text
            val dialog: AlertDialog = builder.create()
            dialogView.findViewById<ImageView>(R.id.shrinkButton).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    fun setData(id: Long, fixed: String?, draggable: String?) {
        this.id = id
        // Null arguments are stored as empty strings, while the text view below is given the
        // draggable argument itself.
        this.fixed = fixed ?: ""
        this.draggable = draggable ?: ""

        contentTextRanking?.text = draggable
        contentTextRanking?.setMaxLines(3)
        // Line count and layout are only reliable after the new text has been laid out, so the
        // check is posted to run later on the view's queue.
        contentTextRanking?.post {
            val linesCount = contentTextRanking?.lineCount

            linesCount?.let {
                if (it > 0) {
                    // A positive ellipsis count on the last line means text was cut off. Zero, or
                    // a null layout, hides the button. When lineCount is 0 the button's visibility
                    // is left as it was.
                    val isLastLineIsEllipsized =
                            contentTextRanking?.layout?.getEllipsisCount(it - 1) ?: 0

                    if (isLastLineIsEllipsized > 0) {
                        // Ellipsized
                        buttonRankingEnlargeText?.setVisibility(View.VISIBLE)
                    } else {
                        buttonRankingEnlargeText?.setVisibility(View.GONE)
                    }
                }
            }
        }
    }
}
