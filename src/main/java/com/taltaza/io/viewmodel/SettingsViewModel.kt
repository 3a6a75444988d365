/*
 * Builds the organization and course list for settings and handles selecting a course or
 * organization through CourseService and UserService. getOrganizationsAndCourses chains two calls,
 * organizations then courses, and publishes a flat list only when both return data.
 * autoSelectFirstAvailableCourse reads that published list, so it does nothing before the list
 * exists. Both selection methods set refreshCourse and may clear the HrFormRepository created in
 * init.
 */
package com.taltaza.io.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.taltaza.io.adapter.viewHolder.DummyManagerCourse
import com.taltaza.io.data.repository.HrFormRepository
import com.taltaza.io.data.repository.HrFormRepositoryImpl
import com.taltaza.io.models.Course
import com.taltaza.io.models.Organization
import com.taltaza.io.models.OrganizationCourseItem
import com.taltaza.io.services.CourseService
import com.taltaza.io.services.UserService
import com.taltaza.io.viewmodel.base.RxViewModel

class SettingsViewModel(val courseService: CourseService, val userService: UserService, val context: Context) : RxViewModel() {

    val organizationsAndCourses = MutableLiveData<List<OrganizationCourseItem>>()

    val refreshCourse = MutableLiveData<Boolean>()
    val autoSelectedCourse = MutableLiveData<OrganizationCourseItem>()
    private var repository: HrFormRepository

    init {
        this.repository = HrFormRepositoryImpl(context, userService)
    }

    fun autoSelectFirstAvailableCourse() {
        // The first entry that is not an Organization is chosen, which may be a placeholder: for
        // [OrgA, DummyManagerCourse(OrgA), OrgB, Course1] the placeholder is selected.
        this.organizationsAndCourses.value?.let { it ->
            it.firstOrNull { x -> x !is Organization }?.let {
                this.autoSelectedCourse.value = it
            }
        }
    }

    fun getOrganizationsAndCourses() {
        courseService.getOrganizations {
            if (it.data != null) {
                val organizations = it.data!!
                courseService.fetch {
                    if (it.data != null) {
                        val courses = it.data!!
                        val orgAndCourses = mutableListOf<OrganizationCourseItem>()
                        organizations.forEach { x ->
                            orgAndCourses.add(x)
                            // Courses are matched by organizationId, so for organization id 3 only
                            // courses with organizationId 3 follow it; courses matching no listed
                            // organization never appear.
                            val items = courses.filter { c -> c.organizationId == x.id }.toList()

                            // Admins of an organization without courses get a placeholder entry
                            if (items.isEmpty() && x.userIsAdmin())
                                orgAndCourses.add(DummyManagerCourse(organization = x))
                            else
                                orgAndCourses.addAll(items)

                        }

                        this.organizationsAndCourses.value = orgAndCourses
                    }
                }
            }
        }
    }

    fun selectCourse(selectedCourse: Course) {
        // The previous organization id is read before courseService.select runs, so it reflects
        // the course selected before this call.
        val localCourse = userService.getUserprefs().course
        val oldOrgId = localCourse?.organizationId
        // The callback runs without checking the result's data, so refresh and selection happen
        // whatever getCourse returned.
        courseService.getCourse(selectedCourse.id) {
            refreshCourse.value = true

            // With no previous course nothing is deleted; previous organization 5 and selected
            // organization 7 clear the repository, while 5 and 5 keep it.
            oldOrgId?.also {
                if (oldOrgId != selectedCourse.organizationId) {
                    repository.deleteAll()
                }
            }
            courseService.select(selectedCourse)
            courseService.getOrganizations {
                if (it.data != null) {
                    // Organizations are fetched again to save the one matching the selected
                    // course; if none matches, the saved organization stays as it was.
                    it.data!!.firstOrNull { x -> x.id == selectedCourse.organizationId }?.run {
                        userService.getUserprefs().saveSelectedOrganization(this)
                    }

                }
            }
        }
    }

    fun selectOrganization(organization: Organization) {
        courseService.selectOrganization(organization.id) {
            refreshCourse.value = true
            // Unlike selectCourse, switching organization always clears the repository, even when
            // the same organization is chosen again.
            repository.deleteAll()
        }

    }

}
