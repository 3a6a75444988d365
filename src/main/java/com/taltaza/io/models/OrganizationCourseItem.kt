/*
 * Declares the numeric id and optional title that Organization supplies.
 */
package com.taltaza.io.models

interface OrganizationCourseItem {
    val id: Long
    val title: String?
}
