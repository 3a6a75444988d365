// Stand-in for Android-FilePicker's picker screens (droidninja.filepicker 2.1.x, not served here):
// asks the system picker for documents of the given extensions (pickFile) or for images
// (pickPhoto), copies what was chosen into the cache dir and finishes with the copies' paths under
// "SELECTED_DOCS" / "SELECTED_PHOTOS". Needs a manifest entry.
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream

class FilePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1)
        // Unlike the library, which lets the user choose files in its own picker screens, this
        // stub hands the whole choice to the system picker and only maps the requested extensions
        // or image types onto it.
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
        if (intent.getIntExtra(EXTRA_TYPE, TYPE_DOCS) == TYPE_MEDIA) {
            pick.type = "image/*"
            if (!intent.getBooleanExtra(EXTRA_SHOW_GIFS, false)) {
                pick.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/heic"))
            }
        } else {
            val mimeTypes = intent.getStringArrayExtra(EXTRA_EXTENSIONS).orEmpty()
                .mapNotNull { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.trimStart('.').lowercase()) }
                .distinct()
            pick.type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
            if (mimeTypes.size > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        @Suppress("DEPRECATION")
        startActivityForResult(pick, PICK_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_REQUEST_CODE) return
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1)
        val uris = mutableListOf<Uri>()
        data.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
        if (uris.isEmpty()) data.data?.let { uris.add(it) }
        var paths = ArrayList(uris.take(maxCount).mapNotNull { copyToCache(it) })
        if (intent.getBooleanExtra(EXTRA_SORT_BY_NAME, false)) {
            paths = ArrayList(paths.sortedBy { File(it).name.lowercase() })
        }
        val key = if (intent.getIntExtra(EXTRA_TYPE, TYPE_DOCS) == TYPE_MEDIA) KEY_SELECTED_MEDIA else KEY_SELECTED_DOCS
        setResult(RESULT_OK, Intent().putStringArrayListExtra(key, paths))
        finish()
    }

    /**
     * A file uri is used as it is; other content is copied into the cache dir under its display
     * name.
     */
    private fun copyToCache(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        return try {
            var name = "picked_${System.currentTimeMillis()}"
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) name = File(cursor.getString(0)).name
            }
            val file = File(cacheDir, name)
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            } ?: return null
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    internal companion object {
        const val TYPE_DOCS = 1
        const val TYPE_MEDIA = 2
        const val EXTRA_TYPE = "FILE_PICKER_TYPE"
        const val EXTRA_MAX_COUNT = "FILE_PICKER_MAX_COUNT"
        const val EXTRA_SORT_BY_NAME = "FILE_PICKER_SORT_BY_NAME"
        const val EXTRA_SHOW_GIFS = "FILE_PICKER_SHOW_GIFS"
        const val EXTRA_EXTENSIONS = "FILE_PICKER_EXTENSIONS"
        const val KEY_SELECTED_DOCS = "SELECTED_DOCS"
        const val KEY_SELECTED_MEDIA = "SELECTED_PHOTOS"
        private const val PICK_REQUEST_CODE = 100
    }
}
