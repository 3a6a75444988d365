/*
 * Shows a dialog that lists available managers from an activity-scoped ManagerViewModel, lets the
 * user filter them and pick one, and then forwards or assigns a new hire to that manager.
 * newInstance packs the new hire's details into arguments, and onAttach copies them into fields.
 * onViewCreated then sets up the list, search box, header and confirm button, and fills in the new
 * hire's name and photo. The adapter reports filter results through onDatasetChanged and row taps
 * through onManagerSelection. The shown flag, set in show and cleared in onDismiss, stops a second
 * add while the dialog is up.
 */
package com.taltaza.io.views.fragments

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterSearchable
import com.taltaza.io.adapter.viewHolder.AvailableManagerViewHolder
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getGraph
import com.taltaza.io.models.User
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.PrimaryButtonView

import com.pawegio.kandroid.onQueryChange

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import com.bumptech.glide.request.RequestOptions

class ForwardNewHireDialogFragment :AppCompatDialogFragment(),View.OnKeyListener, GenericAdapterSearchable.DatasetChangeListener<User>,
        AvailableManagerViewHolder.ManagerSelectionListener {

    companion object {
        const val ARG_NEW_HIRE_NAME = "arg_newhire_name"
        const val ARG_NEW_HIRE_IMAGE_URL = "arg_newhire_image_url"
        const val ARG_EVENT_TYPE = "arg_event_type"
        const val ARG_NEW_HIRE_ID = "arg_newhire_id"
        /**
         * A null id is stored as -1. A null name or image URL is stored as null, so the let blocks
         * in onAttach skip it and the field keeps its empty-string default.
         */
        fun newInstance(newHireName: String?, newHireImageUrl: String?, newHireId: Long?, event: String): ForwardNewHireDialogFragment {
            val forwardNewHireDialogFragment = ForwardNewHireDialogFragment()
            val args = Bundle()
            args.putString(ARG_NEW_HIRE_NAME, newHireName)
            args.putString(ARG_NEW_HIRE_IMAGE_URL, newHireImageUrl)
            args.putString(ARG_EVENT_TYPE, event)
            args.putLong(ARG_NEW_HIRE_ID, newHireId?:-1)
            forwardNewHireDialogFragment.setArguments(args)
            return forwardNewHireDialogFragment
        }
    }

    private val userPrefs: UserPrefsInterface? by lazy {
        context?.getGraph()?.userPrefs
    }

    var newHireName: String = ""
    var newHireImageUrl: String = ""
    var newHireId: Long = -1
    /**
     * Only "forward" and "assign" set the header text. Any value other than "forward" gets the
     * "assigned" success message.
     */
    var eventType:String = "forward"
    var selectedManager:User? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.getString(ARG_NEW_HIRE_NAME)?.let { newHireName = it }
        arguments?.getString(ARG_EVENT_TYPE)?.let { eventType = it }
        arguments?.getString(ARG_NEW_HIRE_IMAGE_URL)?.let { newHireImageUrl = it }
        // getLong returns 0 for a missing key, but newInstance always writes the key, so a missing
        // id arrives here as -1.
        arguments?.let { newHireId = it.getLong(ARG_NEW_HIRE_ID) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 2 = STYLE_NO_FRAME
        setStyle(2, R.style.AppAlertDialog)
        super.onCreate(savedInstanceState)
    }

    /**
     * Scoping the view model to the host activity shares the manager list and the chosen manager
     * with it. Reading this before an activity is attached throws.
     */
    internal val viewModel by lazy { activity?.let { ViewModelProviders.of(it).get(ManagerViewModel::class.java) } ?: throw Exception("Invalid Activity") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window background is made transparent so only the inflated layout's own background
        // shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.dialog_forward_new_hire, container, false)

        view?.let {
            // The root view is made focusable and takes focus so key events reach onKey. onKey
            // returns false, so it never consumes them.
            it.setOnKeyListener(this)
            it.isFocusableInTouchMode = true
            it.requestFocus()
        }



        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initLayout()
        showInfo()
    }
    private var shown = false
    /**
     * commitAllowingStateLoss lets the dialog be added even after the host has saved its state.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (shown) return
        else manager.beginTransaction().let {
            it.add(this, tag)
            it.commitAllowingStateLoss()
            shown = true
        }

    }
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }
    private fun initLayout(){

        view?.findViewById<ImageView>(R.id.closeButtonDialog)?.onClick {
            dismiss()
        }

        context?.getGraph()?.analyticsService?.logAnalyticsEvent(this.context?:return,"forward_new_hire_dialog")
        view?.findViewById<RecyclerView>(R.id.availableManagersList)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.availableManagersList)?.setItemViewCacheSize(20)
        view?.findViewById<RecyclerView>(R.id.availableManagersList)?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        view?.findViewById<RecyclerView>(R.id.availableManagersList)?.adapter = availableManagersAdapter

        // The observers are registered before the fetch starts, so both the loading flag and the
        // result reach this fragment.
        observeViewModelLiveData()
        viewModel.getAvailableManagers()

        view?.findViewById<SearchView>(R.id.searchView)?.let {
            it.onQueryChange(this::search)
        }

        when(eventType){
            "forward"->view?.findViewById<TextView>(R.id.dialogHeader)?.text = getString(R.string.select_manager_message)
            "assign"->view?.findViewById<TextView>(R.id.dialogHeader)?.text =  getString(R.string.select_manager_message_for_assign)
        }

        // The button does nothing until a manager is selected. The loader stays visible during the
        // request. On success, the toast and dismiss run only while the fragment is still added,
        // and new hires are reloaded with an empty query. The loader is hidden on both success and
        // error.
        view?.findViewById<PrimaryButtonView>(R.id.buttonConfirmForwardNewHire)?.onClick {
            selectedManager?.let {selectedManager->
                view?.findViewById<LottieView>(R.id.availableManagersLoader)?.visibility = View.VISIBLE
                viewModel.forwardToExistingManager(newHireId,selectedManager.id,eventType){
                    if(it.data!=null){
                        val successMessage = if(eventType=="forward" ) R.string.successfully_forwarded else R.string.successfully_assigned
                        if(isAdded){
                       Toast.makeText(context,getString(successMessage), Toast.LENGTH_SHORT).show()
                        dismiss()
                        }
                        viewModel.getNewHires("")
                    }else if(isAdded){
                        Toast.makeText(context, it.error?.message ?: getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
                    }
                    view?.findViewById<LottieView>(R.id.availableManagersLoader)?.visibility = View.INVISIBLE
                }
            }

        }
        // The button starts disabled and half transparent. onManagerSelection restores it once a
        // manager is chosen.
        view?.findViewById<PrimaryButtonView>(R.id.buttonConfirmForwardNewHire)?.isEnabled = false
        view?.findViewById<PrimaryButtonView>(R.id.buttonConfirmForwardNewHire)?.alpha = 0.5f

    }


    /**
     * The adapter is created on first use in initLayout. This fragment serves as both the row
     * selection listener and the dataset change listener.
     */
    private val availableManagersAdapter by lazy {
        GenericAdapterSearchable<User>({AvailableManagerViewHolder(it,this)},
                layout = R.layout.viewholder_available_manager_item,
                datasetChangeListener = this)
    }

    private fun search(query: String) {
        // The query is lowercased before filtering, and the completion handler is empty. Results
        // reach the UI through onDatasetChanged.
        availableManagersAdapter.search(query.toLowerCase(), completionHandler = { })
    }


    private fun observeViewModelLiveData(){
        viewModel.availableManagers?.observe(this) {
            if(it!=null) {
                // The working list and the original list are separate ArrayList objects. clone is
                // shallow, so both hold the same User objects, and selection flags set on a User
                // appear in both.
                availableManagersAdapter.setItems(it as ArrayList<User>)
                availableManagersAdapter.setOriginalList(it.clone() as ArrayList<User>)
                availableManagersAdapter.notifyDataSetChanged()
            }
        }

        viewModel.isAvailableManagersLoading?.observe(this) {
            if(it!=null) {
                // When loading finishes, the loader becomes INVISIBLE rather than GONE, so it
                // keeps its space in the layout.
                if(it) {
                    view?.findViewById<LottieView>(R.id.availableManagersLoader)?.visibleOrGone(true)
                }else{
                    view?.findViewById<LottieView>(R.id.availableManagersLoader)?.visibility = View.INVISIBLE
                }

            }
        }
    }
    /**
     * If the items are null, nothing changes. An empty result shows the "nothing found" text with
     * the query in quotes; for example, the query ann produces the resource text followed by
     * 'ann'.
     */
    override fun onDatasetChanged(queryString: String) {
        availableManagersAdapter.getItems()?.let { items ->
            if(items.size>0){
                view?.findViewById<TextView>(R.id.emptyListText)?.visibleOrGone(false)
            }else{
                view?.findViewById<TextView>(R.id.emptyListText)?.visibleOrGone(true)
                view?.findViewById<TextView>(R.id.emptyListText)?.text = getString(R.string.nothing_found_for) + " '" + queryString + "'"
            }
        }
    }

    override fun onManagerSelection(user: User, position: Int) {
        // The old position is computed before selectedManager is replaced. With no earlier
        // selection it comes back as 0, so row 0 is also refreshed.
        val oldItemPosition = calculatePositionOfSelectedManager()
        selectedManager?.setManagerSelected(false)
        user.setManagerSelected(true)
        selectedManager = user
        availableManagersAdapter.notifyItemChanged(position)
        availableManagersAdapter.notifyItemChanged(oldItemPosition)
        // selectedManager has just been set to user, so this branch always runs and enables the
        // confirm button.
        if(selectedManager!=null){
            view?.findViewById<PrimaryButtonView>(R.id.buttonConfirmForwardNewHire)?.isEnabled = true
            view?.findViewById<PrimaryButtonView>(R.id.buttonConfirmForwardNewHire)?.alpha = 1.0f
        }
        selectedManager?.let{
            viewModel.setSelectedManager(it)
        }
      dismiss()
    }

    /**
     * The search is linear and matches on id. For items with ids 7, 3 and 9 and a selected id of
     * 9, it returns 2. No selection, or no match, also returns 0, which cannot be told apart from
     * the first row.
     */
    private fun calculatePositionOfSelectedManager(): Int {
        var managerPosition = 0
        availableManagersAdapter.getItems()?.let {managersList->
            loop@ for((index, manager) in managersList.withIndex()){
                if(selectedManager!=null&&selectedManager?.id==manager.id){
                    managerPosition = index
                    break@loop
                }
            }
        }
        return managerPosition
    }


    /**
     * Clearing the flag lets a later show call add this instance again.
     */
    override fun onDismiss(dialog: DialogInterface) {
        shown = false
        super.onDismiss(dialog)
    }
    private fun showInfo(){
        view?.findViewById<TextView>(R.id.newHireNameTextView)?.text=newHireName
        context?.let {
            // The image URL is wrapped in GlideUrlWithQueryParameter before loading. The photo is
            // circle-cropped, and the gray account icon is used both as the placeholder and on
            // error.
            val builder = GlideUrlWithQueryParameter(newHireImageUrl)
            Glide.with(it)
                    .load(builder)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_account_gray).error(R.drawable.ic_account_gray))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view?.findViewById<ImageView>(R.id.newHireImage)!!)
        }

    }
}
