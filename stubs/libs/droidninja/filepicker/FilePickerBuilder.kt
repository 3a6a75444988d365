// Stand-in for Android-FilePicker's FilePickerBuilder (droidninja.filepicker 2.1.x, not served
// here): collects the picker settings and starts FilePickerActivity for a result. As in 2.1.x the
// result intent holds the chosen files' paths as a String list under "SELECTED_DOCS" (pickFile)
// or "SELECTED_PHOTOS" (pickPhoto).
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import droidninja.filepicker.models.sort.SortingTypes

class FilePickerBuilder {
    private var maxCount = 1
    private var sortingType = SortingTypes.none
    private var showGifs = false
    private val fileTypes = LinkedHashMap<String, Array<String>>()

    fun setMaxCount(maxCount: Int) = apply { this.maxCount = maxCount }

    fun sortDocumentsBy(sortingType: SortingTypes) = apply { this.sortingType = sortingType }

    /**
     * Nothing to set: the system picker that stands in for the library's screens has its own
     * navigation to documents.
     */
    @Suppress("UNUSED_PARAMETER")
    fun enableDocSupport(enable: Boolean) = this

    fun showGifs(show: Boolean) = apply { this.showGifs = show }

    /**
     * Adds a document type by its extensions, e.g. ("PDF", arrayOf(".pdf")).
     */
    fun addFileSupport(title: String, extensions: Array<String>) = apply { fileTypes[title] = extensions }

    fun pickFile(context: Activity, requestCode: Int) {
        start(context, requestCode, FilePickerActivity.TYPE_DOCS)
    }

    fun pickPhoto(context: Activity, requestCode: Int) {
        start(context, requestCode, FilePickerActivity.TYPE_MEDIA)
    }

    private fun start(context: Activity, requestCode: Int, type: Int) {
        val intent = Intent(context, FilePickerActivity::class.java)
            .putExtra(FilePickerActivity.EXTRA_TYPE, type)
            .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
            .putExtra(FilePickerActivity.EXTRA_SORT_BY_NAME, sortingType == SortingTypes.name)
            .putExtra(FilePickerActivity.EXTRA_SHOW_GIFS, showGifs)
            .putExtra(FilePickerActivity.EXTRA_EXTENSIONS, fileTypes.values.flatMap { it.toList() }.toTypedArray())
        @Suppress("DEPRECATION")
        context.startActivityForResult(intent, requestCode)
    }

    companion object {
        /**
         * A new builder on every read.
         */
        val instance: FilePickerBuilder
            get() = FilePickerBuilder()
    }
}
