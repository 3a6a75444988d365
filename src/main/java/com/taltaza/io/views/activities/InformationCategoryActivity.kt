package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.adapter.viewHolder.InformationCategoryViewHolder
import com.taltaza.io.models.Info.InfoItem
import com.taltaza.io.models.InformationCategory

/**
 * Lists the information items of a category in a sectioned list and routes taps on them. A tapped
 * signing is fetched by id through the view model while the loading flag is set. The result is
 * opened in SigningsViewActivity for a result. If that returns OK with the item, the item is added
 * to removedSigning and removed from the adapter. Other items open their url in an external viewer
 * when it matches Patterns.WEB_URL, or open InformationItemActivity when they have no url.
 */
class InformationCategoryActivity : BaseInfoCategoryActivity<InfoItem>() {
    override fun createAdapter(): SectionedAdapter<InfoItem> {
        return SectionedAdapter(
            { view ->
                InformationCategoryViewHolder(
                    view,
                    informationCategory
                )
            },
            this,
            R.layout.viewholder_information_category_item,
            R.layout.viewholder_checklist_category, false
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_FOR_RESULT
            && resultCode == Activity.RESULT_OK
        ) {
            val signingItem: InfoItem? = data?.extras?.getParcelable("signing_item")
            val id = signingItem?.id
            // The item is recorded in removedSigning even when its id is null. Only the list
            // update below needs the id.
            if (signingItem != null) removedSigning.add(signingItem)
            if (id == null) return
            // The cast requires the adapter to hold an ArrayList. That same list is changed in
            // place and then assigned back.
            val items = informationCategoryAdapter.items as ArrayList<InfoItem>
            val itemIndex = items.indexOfFirst { it.id == id }
            items.removeAt(itemIndex)
            informationCategoryAdapter.items = items
            with(informationCategoryAdapter) {
                notifyItemRemovedAtPosition(itemIndex)
                // Positions after the removed row move up by one, so they are rebound from
                // itemIndex onward. For example, removing index 2 of 5 leaves 4 items and rebinds
                // from position 2.
                notifyItemRangeChanged(itemIndex, items.size)
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClicked(item: InfoItem) {
        // Signings never reach the url handling below, and a signing without an id does nothing.
        if (informationCategory?.type == InformationCategory.Type.Signings) {
            item.id?.let { id ->
                viewModel.getLoading().value = true
                viewModel.getSigning(id) { response ->
                    viewModel.getLoading().value = false
                    response.data?.let {
                        startActivityForResult(
                            Intent(
                                this@InformationCategoryActivity,
                                SigningsViewActivity::class.java
                            )
                                .putExtra("signing_item", it),
                            REQUEST_CODE_FOR_RESULT
                        )
                    }
                }
            }
            return
        }

        // also returns the url, so the elvis branch runs only when url is null. A non-null url
        // that fails the WEB_URL check does nothing.
        item.url?.also {
            if (!Patterns.WEB_URL.matcher(it).matches())
                return
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        } ?: InformationItemActivity.startActivity(
            this,
            item,
            informationCategory?.title
        )
    }

    companion object {
        const val REQUEST_CODE_FOR_RESULT = 134
    }
}
