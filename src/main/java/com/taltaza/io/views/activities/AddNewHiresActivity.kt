/*
 * Lists new hires the manager can add, fetched through ManagerViewModel and shown in a searchable
 * RecyclerView. Observers are attached in onCreate, while onStart and pull-to-refresh ask the view
 * model to reload; each delivered list replaces both the adapter's visible items and its
 * originalList copy. Typing filters locally through the adapter, which reports back through
 * onDatasetChanged to toggle the empty message. Tapping a row opens a dialog that either sends an
 * add request or opens MyIntroductionActivity for that hire.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterSearchable
import com.taltaza.io.adapter.viewHolder.AddNewHireViewHolder
import com.taltaza.io.extensions.observe
import com.taltaza.io.getGraph
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.NewHire
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.SecondaryButtonView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class AddNewHiresActivity : BaseActivity(),
    AddNewHireViewHolder.AddNewHireListener,
    GenericAdapterSearchable.DatasetChangeListener<NewHire> {

    /**
     * Each row's AddNewHireViewHolder receives this activity as its listener, so a row action
     * arrives in onAddNewHire.
     */
    val newHiresAdapter = GenericAdapterSearchable<NewHire>(
        { AddNewHireViewHolder(it, this) },
        null,
        R.layout.viewholder_add_new_hire_item,
        null,
        this
    )

    /**
     * Built on first access, which is subscribe() during onCreate; ViewModelProviders keeps the
     * same ManagerViewModel across configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this))
            .get(ManagerViewModel::class.java)
    }

    /**
     * Nothing in this class reassigns it, so onStart and pull-to-refresh always fetch with an
     * empty query, while typed text only filters locally.
     */
    private var queryString: String = ""

    /**
     * Runs on every start, so returning from MyIntroductionActivity fetches the list again.
     */
    override fun onStart() {
        super.onStart()
        viewModel.getAllNewHires(queryString)
    }

    private fun updateList(queryString: String) {
        viewModel.getAllNewHires(queryString)
    }

    private fun initSearch() {
        findViewById<EditText>(R.id.searchEditTextAddNewHires)?.addTextChangedListener(object :
            TextWatcher {
            // Runs on every edit, so each keystroke logs an analytics event and refilters the
            // list.
            override fun afterTextChanged(s: Editable?) {
                getGraph().analyticsService.logAnalyticsEvent(this@AddNewHiresActivity, "user_search_bar_add_new_hire")
                search(s.toString())
            }


            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int,
                count: Int
            ) {
            }
        })
    }

    override fun onDatasetChanged(queryString: String) {
        // Called by the adapter after filtering; with no rows it shows the nothing_found_for text
        // plus the quoted query, so typing ann gives that text followed by 'ann'.
        if (newHiresAdapter.items?.size!! > 0) {
            findViewById<TextView>(R.id.emptyListText)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.emptyListText)?.let {
                it.visibility = View.VISIBLE
                val text = getString(R.string.nothing_found_for) + " '" + queryString + "'"
                it.text = text
            }
        }
    }

    private fun search(query: String) {
        // The query is lowercased before filtering; the result callback is empty because
        // onDatasetChanged already handles the empty state.
        newHiresAdapter.search(query.toLowerCase()) {

        }
    }

    private fun subscribe() {

        viewModel.allNewHires.observe(this) {
            // A null emission is ignored and leaves the current list on screen.
            if (it == null) {
                return@observe
            }

            findViewById<TextView>(R.id.emptyListText)?.visibility = View.GONE

            newHiresAdapter.items = it as ArrayList<NewHire>
            // originalList gets a separate shallow clone, so the two lists can change
            // independently while sharing the same NewHire objects.
            newHiresAdapter.originalList = it.clone() as ArrayList<NewHire>
            newHiresAdapter.notifyDataSetChanged()

            // With three hires the label reads 3 followed by the new_hires string.
            val totalHires = "${it.size} ${getString(R.string.new_hires)}"
            findViewById<TextView>(R.id.totalHires)?.text = totalHires

        }

        viewModel.loading.observe(this) {
            it?.let { loading ->
                findViewById<LottieView>(R.id.addNewHiresLoader)?.visibility =
                    if (loading) View.VISIBLE else View.GONE
                findViewById<SwipeRefreshLayout>(R.id.swipeAddNewHiresList)?.let {
                    // The pull-to-refresh spinner is stopped only once loading ends, and only if
                    // it is currently showing.
                    if (it.isRefreshing && !loading) {
                        it.isRefreshing = false
                    }
                }

            }
        }

    }

    override fun onAddNewHire(item: NewHire) {
        showAcceptDialog(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_hires)

        findViewById<RecyclerView>(R.id.addNewHiresList)?.apply {
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            layoutManager = LinearLayoutManager(this@AddNewHiresActivity, RecyclerView.VERTICAL, false)
            adapter = newHiresAdapter
        }

        // Observers are attached here, before onStart requests the first fetch, so the initial
        // result already has a subscriber.
        subscribe()
        initSearch()

        findViewById<SwipeRefreshLayout>(R.id.swipeAddNewHiresList)?.setOnRefreshListener {
            updateList(queryString)
        }

        findViewById<ImageView>(R.id.closeButton)?.setOnClickListener {
            finish()
        }

    }

    override fun setTheme(theme: CustomTheme) {
        super.setTheme(theme)
    }

    fun showAcceptDialog(newHire: NewHire) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent because the AlertDialog supplies the container once setView is
        // applied.
        val view = inflater.inflate(R.layout.dialog_accept_new_hire, null)
        builder.setView(view)

        val newHireName = view.findViewById<TextView>(com.taltaza.io.roland.R.id.newHireName)
        val newHireImage = view.findViewById<ImageView>(com.taltaza.io.roland.R.id.newHireImage)
        val closeButton = view.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val buttonAcceptInvitation =
            view.findViewById<SecondaryButtonView>(R.id.buttonAcceptInvitation)
        val buttonMyIntroduction = view.findViewById<AppCompatButton>(R.id.buttonMyIntroduction)

        newHireName?.text = newHire.fullName()
        // The same gray account icon is used while loading and on failure, so the dialog always
        // shows an avatar.
        Glide.with(this)
            .load(GlideUrlWithQueryParameter(newHire.imageUrl))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.ic_account_gray)
                    .error(R.drawable.ic_account_gray)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(newHireImage)

        val dialog = builder.create()
        closeButton?.setOnClickListener { dialog.dismiss() }
        buttonMyIntroduction?.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, MyIntroductionActivity::class.java)
            // The boolean flags and this hire travel as extras; putExtra accepting newHire means
            // NewHire is Parcelable or Serializable.
            intent.putExtra("should_open_edit", true)
            intent.putExtra("from_new_hire_list", true)
            intent.putExtra("new_hire", newHire)
            startActivity(intent)
        }
        buttonAcceptInvitation?.setOnClickListener {
            getGraph().analyticsService.logAnalyticsEvent(this, "add_new_hire_confirm")

            // Only the id is sent; the callback then marks the local item requested and rebinds
            // all rows so that row shows its new state.
            viewModel.addNewHire(newHire.id) {
                newHire.requested = true
                newHiresAdapter.notifyDataSetChanged()
            }

            // The dialog closes immediately, without waiting for the addNewHire callback.
            dialog.dismiss()
        }

        dialog.show()
    }
}
