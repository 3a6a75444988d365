package com.taltaza.io.models

import c4.SerializedName

/**
 * title and subCategories are read from the keys named in SerializedName.
 */
data class TipsAndTricksResponse(
        @SerializedName("tab_title") val title: String,
        val tips: List<ManagerTip>,
        @SerializedName("sub_categories") val subCategories: List<ManagerTipCategory>
)
