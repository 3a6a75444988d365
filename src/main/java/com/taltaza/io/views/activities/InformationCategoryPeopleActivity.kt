package com.taltaza.io.views.activities

import android.content.Intent
import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.adapter.viewHolder.InformationCategoryViewHolder
import com.taltaza.io.models.User

/**
 * Lists the people of an information category in a sectioned list. A tapped user opens
 * ProfileActivity with that user and an isself flag.
 */
class InformationCategoryPeopleActivity : BaseInfoCategoryActivity<User>() {
    override fun createAdapter(): SectionedAdapter<User> {
        return SectionedAdapter({ view -> InformationCategoryViewHolder.InformationCategoryPeopleViewHolder(view) }, this,
            R.layout.viewholder_information_people_item,
            R.layout.viewholder_category, false)
    }

    override fun onClicked(item: User) {
        val destinationActivity = ProfileActivity()::class.java
        val intent = Intent(applicationContext, destinationActivity)
        intent.putExtra(InformationItemActivity.ARG_USER, item)
        // isself is true when the ids are equal. If no user is stored, it is true only when
        // item.id is also null.
        intent.putExtra("isself", item.id == userPrefs.user?.id)
        startActivity(intent)
    }
}
