// Stand-in for Autocomplete's RecyclerViewPresenter (com.otaliastudios.autocomplete, not served
// here): fills the popup's RecyclerView. Subclasses make the adapter, filter it in onQuery and
// report a chosen item with dispatchClick.
package com.otaliastudios.autocomplete

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerViewPresenter<T>(protected val context: Context) {

    internal var clickListener: ((T) -> Unit)? = null
    private var recyclerView: RecyclerView? = null

    protected abstract fun instantiateAdapter(): RecyclerView.Adapter<*>

    protected abstract fun onQuery(query: CharSequence?)

    fun dispatchClick(item: T) {
        clickListener?.invoke(item)
    }

    internal fun getView(): View {
        return recyclerView ?: RecyclerView(context).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = instantiateAdapter()
            recyclerView = it
        }
    }

    internal fun query(query: CharSequence?) {
        onQuery(query)
    }
}
