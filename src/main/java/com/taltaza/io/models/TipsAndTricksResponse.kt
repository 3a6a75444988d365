package com.taltaza.io.models

import com.squareup.moshi.Json

/**
 * title and subCategories are read from the keys named in Json.
 */
data class TipsAndTricksResponse(
        @Json(name = "tab_title") val title: String,
        val tips: List<ManagerTip>,
        @Json(name = "sub_categories") val subCategories: List<ManagerTipCategory>
)
