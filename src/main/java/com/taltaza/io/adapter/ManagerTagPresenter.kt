/*
 * Supplies autocomplete suggestions drawn from every ManagerTag value and shows them as a
 * clickable list. The autocomplete presenter first builds its adapter and then receives the typed
 * text in onQuery. onQuery filters the tags, hands the result to the adapter and refreshes it.
 * Tapping a row sends that tag back through the presenter's dispatchClick.
 */
package com.taltaza.io.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.views.activities.ManagerTag
import com.otaliastudios.autocomplete.RecyclerViewPresenter

class ManagerTagPresenter(context: Context) : RecyclerViewPresenter<ManagerTag>(context) {
    /**
     * The adapter is only assigned in instantiateAdapter, so onQuery throws if it runs before that
     * call.
     */
    private lateinit var adapter: ManagerTagAdapter
    override fun instantiateAdapter(): ManagerTagAdapter {
        adapter = ManagerTagAdapter(context, this)
        return adapter
    }

    override fun onQuery(query: CharSequence?) {

        val entries = ManagerTag.values().toList()
        // A null or empty query shows every tag.
        val data = if (query.isNullOrEmpty()) {
            entries
        } else {
            // Matching is a case-sensitive substring test: the query "an" matches a tag text
            // "Manager", but "AN" does not.
            entries.filter { it.tag.contains(query.toString(), ignoreCase = false) }
        }
        adapter.setData(data)
        adapter.notifyDataSetChanged()
    }


    class ManagerTagAdapter(private val context: Context, private val presenter: ManagerTagPresenter) : RecyclerView.Adapter<ManagerTagAdapter.Holder>() {

        private var data = listOf<ManagerTag>()

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.setItem(data[position], presenter)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(context).inflate(R.layout.viewholder_tag_my_introduction, parent, false))
        }

        /**
         * This only swaps the list; the caller must notify the adapter afterwards, as onQuery
         * does.
         */
        fun setData(data: List<ManagerTag>) {

            this.data = data


        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {


            private var item: ManagerTag? = null


            fun setItem(managerTag: ManagerTag, presenter: ManagerTagPresenter) {
                item = managerTag
                itemView.findViewById<TextView>(R.id.tagName).text = managerTag.tag
                // Each bind sets a new listener, which replaces the one left over from the row's
                // previous tag.
                itemView.setOnClickListener { presenter.dispatchClick(managerTag) }

            }

        }


    }
}
