/*
 * Lists the answer options of a choice question and tracks which option ids are selected. Each
 * bind draws a row's selected state from that id list, and a tap toggles the id: single-choice
 * mode replaces the whole selection. After every tap all rows are rebound, and a submit callback
 * runs if setUniqueChoiceAnswer registered one.
 */
package com.taltaza.io.views.fragments.hrform

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.AnswerOption

class MultipleChoiceFormAdapter(private val multipleAnswersAllowed: Boolean) : RecyclerView.Adapter<HrFormOptionViewHolder>() {
    private var items: List<AnswerOption> = listOf()
    /**
     * The JvmName annotations rename the property accessors. Without them, the explicit
     * getSelectedItems and setSelectedItems would clash with them on the JVM.
     */
    @get:JvmName("selectedItems") @set:JvmName("selectedItems")
    var selectedItems: MutableList<Long> = mutableListOf()
    fun getSelectedItems(): MutableList<Long> = selectedItems
    fun setSelectedItems(selectedItems: MutableList<Long>) { this.selectedItems = selectedItems }
    private var selectionShouldBeSubmitted = false
    private var submitFunction: (() -> Unit)? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: HrFormOptionViewHolder, position: Int) {
        val item = items[position]
        holder.bindItem(items[position], selectedItems.contains(item.id))
        holder.itemView.setOnClickListener {
            // Example, single choice: [3] tapped on 5 gives [5], and tapping 5 again gives [].
            // Multiple choice: [3] tapped on 5 gives [3, 5].
            if (selectedItems.contains(item.id)) selectedItems.remove(item.id)
            else if (multipleAnswersAllowed) selectedItems.add(item.id)
            else selectedItems = mutableListOf(item.id)
            // Every row is redrawn because in single-choice mode another row may have just lost
            // its selection.
            notifyDataSetChanged()

            // The callback also fires when the tap deselected an option.
            if (selectionShouldBeSubmitted) {
                submitFunction?.invoke()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HrFormOptionViewHolder {
        return HrFormOptionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_hr_form_multiple_choice, parent, false)
        )
    }

    fun setItems(items: List<AnswerOption>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Once called, every later tap submits; nothing in this class turns it off.
     */
    fun setUniqueChoiceAnswer(function: () -> Unit) {
        selectionShouldBeSubmitted = true
        submitFunction = function
    }
}
