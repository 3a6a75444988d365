/*
 * Passes calls from checklist screens straight to the API, for both new-hire course checklists and
 * manager checklists, and adds a helper that turns a stream into a string.
 */
package com.taltaza.io.services

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.models.ChecklistResponse
import com.taltaza.io.models.ManagerChecklistResponse
import com.taltaza.io.models.Response
import java.io.IOException
import java.io.InputStream

class CheckListService(val api: ApiInterface) {

    fun fetchCheckListItems(courseId: Long, completion: (Response<ChecklistResponse>) -> Unit) {
        api.getCheckLists(courseId, completion)
    }

    fun fetchManagerChecklistItems(completion: (Response<ManagerChecklistResponse>) -> Unit) {
        api.getManagerCheckLists(completion)
    }

    fun toggleCheckListItem(
        courseId: Long,
        checkListItem: CheckListItem,
        completion: ((Response<List<CheckListItem>>) -> Unit)
    ) {
        // Sends the opposite of the item's current checked flag, so a checked item is posted as
        // unchecked; the manager variant below takes the target state directly.
        api.postSetCheckListItem(courseId, checkListItem.id, !checkListItem.checked, completion)
    }

    fun toggleManagerCheckListItem(
        checklistItemId: Long,
        newHireId: Long,
        checked: Boolean,
        completion: (Response<ManagerChecklistResponse>) -> Unit
    ) {
        api.postSetManagerChecklistItem(checklistItemId, newHireId, checked, completion)
    }

    fun inputStreamToString(inputStream: InputStream): String? {
        return try {
            // Reads only as many bytes as available() reports, in a single read call, and decodes
            // them with the platform default charset; an IOException yields null.
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes, 0, bytes.size)
            String(bytes)
        } catch (e: IOException) {
            null
        }
    }
}
