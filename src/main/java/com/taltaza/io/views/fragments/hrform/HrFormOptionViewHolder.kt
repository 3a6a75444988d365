/*
 * Binds one multiple-choice answer option, showing its text and switching the row's background and
 * text color between selected and unselected styles.
 */
package com.taltaza.io.views.fragments.hrform

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.AnswerOption

class HrFormOptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The caller decides whether the option is selected, and both branches set the look, so a
     * recycled row never keeps the previous option's state.
     */
    fun bindItem(item: AnswerOption, selected: Boolean) {
        itemView.findViewById<TextView>(R.id.multiChoiceAnswer)?.text = item.option

        itemView.background = ContextCompat.getDrawable(
            itemView.context,
            if (selected) R.drawable.button_hr_form_multichoice_selected else R.drawable.button_hr_form_multichoice_unselected
        )

        itemView.findViewById<TextView>(R.id.multiChoiceAnswer)?.setTextColor(
            ContextCompat.getColor(itemView.context, if (selected) R.color.white else R.color.black70)
        )

    }
}
