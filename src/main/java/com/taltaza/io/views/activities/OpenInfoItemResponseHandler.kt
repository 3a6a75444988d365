/*
 * Callback for an information response that opens one item chosen by category type. It opens
 * either a person's profile, or an FAQ or glossary entry in InformationItemActivity with a
 * matching label. Only the id that belongs to the given type is used, and the other ids may be
 * null.
 */
package com.taltaza.io.views.activities

import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.Response
import com.taltaza.io.models.User

internal class OpenInfoItemResponseHandler(
    private val informationCategoryType: InformationCategory.Type,
    private val peopleId: Long?,
    private val activity: MainActivity,
    private val faqId: Long?,
    private val glossaryId: Long?
) : (Response<Info>) -> Unit {
    override fun invoke(it: Response<Info>) {
        // Missing data means nothing happens.
        it.data?.let {
            // Each branch searches only its own list by id; a null list or no matching id opens
            // nothing, and any other category type is ignored.
            when (informationCategoryType) {
                InformationCategory.Type.People -> {
                    it.people?.find { it.id == peopleId }?.let { user ->
                        activity.openProfileActivity(user)
                    }
                }
                InformationCategory.Type.Faq -> {
                    it.faq?.find { it.id == faqId }?.let { infoItem ->
                        InformationItemActivity.startActivity(
                            activity,
                            infoItem,
                            "FAQ"
                        )
                    }
                }
                InformationCategory.Type.Glossary -> {
                    it.glossary?.find { it.id == glossaryId }?.let { infoItem ->
                        InformationItemActivity.startActivity(
                            activity,
                            infoItem,
                            "Glossary"
                        )
                    }
                }
                else -> Unit
            }
        }
    }
}
