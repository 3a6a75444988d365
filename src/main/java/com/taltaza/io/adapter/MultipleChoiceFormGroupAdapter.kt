/*
 * Lists answer options and keeps the ids of the options the user has picked. Each tap changes the
 * selection, reports the tapped id to the listener and redraws every row so that check states
 * follow selectedItems. After setUniqueChoiceAnswer has been called, each tap also runs the stored
 * submit callback. Callers can assign selectedItems to preselect ids.
 */
package com.taltaza.io.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.AnswerOption
import com.taltaza.io.views.fragments.hrform.HrFormOptionViewHolder

class MultipleChoiceFormGroupAdapter(private val multipleAnswersAllowed: Boolean, private val onClickListener: OnItemClickListener) : RecyclerView.Adapter<HrFormOptionViewHolder>() {
    private var items = listOf<AnswerOption>()

    interface OnItemClickListener {
        fun onItemClicked(position: Long)
    }

    var selectedItems: MutableList<Long> = mutableListOf()

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: HrFormOptionViewHolder, position: Int) {
        val option = items[position]
        // found decides whether this row is drawn as selected.
        val found = selectedItems.contains(option.id)
        holder.bindItem(items[position], found)
        // The listener reads selectedItems at tap time rather than the bind-time value of found.
        holder.itemView.setOnClickListener {
            // Tapping a selected option removes it in both modes. In single-choice mode, a
            // selection of [3] becomes [5] after tapping 5, and then [] after tapping 5 again.
            if (selectedItems.contains(option.id)) {
                selectedItems.remove(option.id)
            } else
                if (multipleAnswersAllowed) { // Only add to the list if multiple answers are allowed for this question
                    selectedItems.add(option.id)
                } else {
                    selectedItems = mutableListOf(option.id) // Otherwise, override
                }

            // The listener receives the option id, not the row index.
            onClickListener.onItemClicked(option.id)
            // Every row is rebound, so in single-choice mode the previously chosen row is redrawn
            // as unselected.
            notifyDataSetChanged()
            // The callback runs on every tap, including a tap that empties the selection.
            if(selectionShouldBeSubmitted) {
                submitFunction?.invoke()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HrFormOptionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_hr_form_multiple_choice, parent, false)
        return HrFormOptionViewHolder(view)
    }

    fun setItems(items: List<AnswerOption>) {
        this.items = items
        notifyDataSetChanged()
    }

    private var submitFunction: (() -> Unit)? = null

    /**
     * Once armed, submit-on-tap stays on for the life of the adapter.
     */
    fun setUniqueChoiceAnswer(function: () -> Unit) {
        selectionShouldBeSubmitted = true
        submitFunction = function
    }

    private var selectionShouldBeSubmitted: Boolean = false
}
