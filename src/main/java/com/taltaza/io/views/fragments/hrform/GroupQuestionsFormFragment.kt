/*
 * Shows a question's group sub-questions in a RecyclerView and uploads files or cropped images for
 * them through the view model. Each GroupQuestionsViewHolder gets this fragment as its click
 * listener, plus the two activity-result launchers and the view model. A row click stores
 * currentAdapterPosition. When a pick or crop returns, the upload targets the group question at
 * that position, and viewModel.loading toggles a progress view. The uploaded result then goes back
 * to the holder at that same position. Saving and validation walk every adapter position, using
 * the laid-out holder or falling back to the adapter's holderHashMap.
 */
package com.taltaza.io.views.fragments.hrform

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterV2
import com.taltaza.io.adapter.viewHolder.GroupQuestionsViewHolder
import com.taltaza.io.data.db.models.hr_form.GroupQuestion
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.util.FileUtils
import com.taltaza.io.util.getFilePath
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImageContract
import java.io.File

class GroupQuestionsFormFragment : BaseFormQuestionFragment(), GroupQuestionsViewHolder.OnItemClickListener  {
    override fun getLayoutId(): Int = R.layout.fragment_form_group_questions
    /**
     * The factory runs only when the adapter creates a holder, after the launchers below are
     * registered, so every holder shares the same two launchers.
     */
    private var groupQuestionsAdapter =
        GenericAdapterV2<GroupQuestion>({ view ->
            GroupQuestionsViewHolder(view, this, activity, cropImage, takeFileForResult, viewModel)
        }, null, R.layout.viewholder_group_questions)

    /**
     * Takes a persistable read grant on the picked URI, resolves it to a file path and starts
     * saveFile for the clicked group question.
     */
    val takeFileForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result?.data?.data?.let { uri ->
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // A null path or one of three characters or fewer starts no upload and shows no
                // progress.
                getFilePath(requireContext(), uri)?.let { path ->
                    if (path.length > 3) {
                        // Detaches any observer still waiting from an earlier upload, so one
                        // finished upload cannot deliver a result twice.
                        loadingObserver?.let { viewModel.loading.removeObserver(it) }
                        // LiveData delivers its current value once the observer becomes active, so
                        // a stale false may arrive before the upload begins; this flag makes the
                        // observer wait until it has seen true.
                        var loadingStarted = false
                        val observer = object : Observer<Boolean?> {
                            override fun onChanged(value: Boolean?) {
                                value?.let {
                                    if (!it) {
                                        view?.findViewById<View>(R.id.loadingProgressViewGroupQuestion)!!.visibleOrGone(false)
                                        // The progress view is hidden even on a stale false, but
                                        // the result is only handed over after a true was seen.
                                        if (!loadingStarted) return
                                        // Removing itself makes the observer fire its result once
                                        // per upload.
                                        viewModel.loading.removeObserver(this)
                                        loadingObserver = null
                                        // The first false comes before fileUrl is set, so the result is read after the callback ends.
                                        view?.post {
                                            // If the clicked row is not laid out, the cast gives
                                            // null and the file result reaches no holder.
                                            val adapterItem = (view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)!!.findViewHolderForAdapterPosition(currentAdapterPosition)) as GroupQuestionsViewHolder?
                                            adapterItem?.fetchIntentForFile(path, viewModel.fileUrl.value, viewModel.fileName.value, viewModel.fileSize.value)
                                        }
                                    } else {
                                        loadingStarted = true
                                        view?.findViewById<View>(R.id.loadingProgressViewGroupQuestion)!!.visibleOrGone(true)
                                    }
                                }
                            }
                        }
                        loadingObserver = observer
                        viewModel.loading.observe(viewLifecycleOwner, observer)
                        // The id falls back to -1 when the question or its groupQuestions list is
                        // null.
                        viewModel.saveFile(
                            question?.groupQuestions?.get(currentAdapterPosition)?.id ?: -1,
                            path,
                            FileUtils.getMimeType(File(path))
                        )
                    }
                }
            }
        }

    /**
     * Follows the same observer protocol as the file launcher, but uploads the cropped image and
     * hands back the result with viewModel.imageUrl.
     */
    val cropImage = registerForActivityResult(
        CropImageContract()
    ) { result ->
        if (result.isSuccessful) {
            // This shares loadingObserver with the file launcher, so a crop also detaches a file
            // upload's pending observer.
            loadingObserver?.let { viewModel.loading.removeObserver(it) }
            var loadingStarted = false
            val observer = object : Observer<Boolean?> {
                override fun onChanged(value: Boolean?) {
                    value?.let {
                        if (!it) {
                            view?.findViewById<View>(R.id.loadingProgressViewGroupQuestion)!!.visibleOrGone(false)
                            if (!loadingStarted) return
                            viewModel.loading.removeObserver(this)
                            loadingObserver = null
                            // The first false comes before imageUrl is set, so the result is read after the callback ends.
                            view?.post {
                                val adapterItem = (view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)!!.findViewHolderForAdapterPosition(currentAdapterPosition)) as GroupQuestionsViewHolder?
                                viewModel.imageUrl.value?.let { url -> if (adapterItem != null) adapterItem.fetchIntentForImage(result, url) }
                            }
                        } else {
                            loadingStarted = true
                            view?.findViewById<View>(R.id.loadingProgressViewGroupQuestion)!!.visibleOrGone(true)
                        }
                    }
                }
            }
            loadingObserver = observer
            viewModel.loading.observe(viewLifecycleOwner, observer)
            val photoId = question?.groupQuestions?.get(currentAdapterPosition)?.id ?: -1
            val uri = result.uriContent
            val path = context?.let { it1 -> result.getUriFilePath(it1) }
            // When the crop has no content URI or the resolver reports no type, the upload is sent
            // as image/jpeg.
            val type = uri?.let { context?.contentResolver?.getType(it) } ?: "image/jpeg"
            // If the crop's file path cannot be resolved, no upload starts, though the observer
            // stays attached.
            if (path != null) {
                viewModel.savePhoto(
                    questionId = photoId,
                    imageUri = path,
                    contentType = type)
            }
        } else {
            result.error
        }
    }

    /**
     * The adapter is reattached on every call, then its items are replaced from
     * question.groupQuestions and the whole list is redrawn.
     */
    override fun loadQuestion() {
        initGroupList()
        question?.also {
            it.groupQuestions?.let { groupQuestions ->
                groupQuestionsAdapter.setItems(groupQuestions)
            }
            view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun fragmentIsVisible() {
    }

    override fun saveQuestion() {
        // Answers are written back by index, which relies on the adapter items and
        // question.groupQuestions being the same list set in loadQuestion.
        for (i in 0 until groupQuestionsAdapter.items.size) {
            val adapterItem = (view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)!!.findViewHolderForAdapterPosition(i)) as GroupQuestionsViewHolder?
            if (adapterItem == null) {
                // For an off-screen row the cached holder is used; with no cached holder the
                // answer becomes null.
                val holder = groupQuestionsAdapter.holderHashMap[i] as GroupQuestionsViewHolder?
                question?.groupQuestions?.get(i)?.answer = holder?.saveGroupQuestion()
            } else {
                question?.groupQuestions?.get(i)?.answer = adapterItem.saveGroupQuestion()
            }
        }
        // The whole question, carrying all group answers, is saved once after the loop.
        question?.let { viewModel.saveQuestion(it) }
    }

    override fun updateCategory() {
        question?.also {
            viewModel.updateCategory(it.categoryId)
        }
    }

    override fun validateQuestion(): Boolean {
        val isValid = mutableListOf<Boolean>()
        // A row with neither a laid-out holder nor a cached one counts as invalid.
        for (i in 0 until groupQuestionsAdapter.items.size) {
            val adapterItem = (view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)!!.findViewHolderForAdapterPosition(i)) as GroupQuestionsViewHolder?
            isValid.add(if (adapterItem == null) {
                val holder = groupQuestionsAdapter.holderHashMap[i] as GroupQuestionsViewHolder?
                holder != null && holder.validateQuestion()
            } else {
                adapterItem.validateQuestion()
            })
        }
        // One invalid row fails the whole form; for example, results [true, false, true] return
        // false, and an empty list returns true.
        return isValid.all { it }
    }

    /**
     * Sub-question checks always pass here, and only validateQuestion decides.
     */
    override fun subQuestionValidate(): Boolean {
        return true
    }

    /**
     * Parent-question checks always pass as well.
     */
    override fun parentQuestionValidate(): Boolean {
        return true
    }

    private fun initGroupList() {
        view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)?.isNestedScrollingEnabled = false
        view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)?.adapter = groupQuestionsAdapter
        // Unlike the safe calls above, this throws if the fragment has no view.
        view?.findViewById<RecyclerView>(R.id.groupsQuestionsRecyclerView)!!.isFocusable = true

    }

    /**
     * This stays -1 until a row is clicked; it is the index used by both launchers.
     */
    var currentAdapterPosition = -1
    /**
     * Only one upload observer is kept at a time, across both launchers.
     */
    private var loadingObserver: Observer<Boolean?>? = null
    override fun onItemClicked(position: Int) {
        currentAdapterPosition = position
    }

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        // With no activity, dialog is null and every following call does nothing.
        val dialog = activity?.let { Dialog(it, R.style.TransparentDialogStyle) }
        dialog?.setContentView(R.layout.dialog_explanation_question)
        // The close button and image card come from the com.taltaza.io.roland resources, while the
        // other views use the app's own R.
        val closeButton = dialog?.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val explanationTextView = dialog?.findViewById<TextView>(R.id.explanationText)
        val imageQuestion = dialog?.findViewById<ImageView>(R.id.imageExplanation)
        val cardView = dialog?.findViewById<CardView>(com.taltaza.io.roland.R.id.cardImage)

        explanationTextView?.text = explanation
        if (!imageUrl.isNullOrEmpty())
            imageQuestion?.let {
                // The explanation image is circle-cropped and its source data is kept in Glide's
                // disk cache.
                Glide.with(this).load(imageUrl).apply(
                    RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA).circleCrop()).into(it)
            }
        else {
            // Without an image URL, both the image and its surrounding card are hidden, leaving
            // only the text.
            imageQuestion?.visibility = View.GONE
            cardView?.visibility = View.GONE
        }
        closeButton?.setOnClickListener {
            dialog?.dismiss()
        }

        dialog?.show()
    }

    companion object {
        fun newInstance(question: Question) = GroupQuestionsFormFragment().apply {
            arguments = Bundle().apply {
                putParcelable("arg_question", question)
            }
        }
    }
}
