/*
 * An OrganizationCourseItem holding only an organization; id defaults to -1 and title to null.
 */
package com.taltaza.io.adapter.viewHolder

import com.taltaza.io.models.Organization
import com.taltaza.io.models.OrganizationCourseItem

data class DummyManagerCourse(
    override val id: Long = -1L,
    override val title: String? = null,
    val organization: Organization
) : OrganizationCourseItem
