/*
 * Turns a Uri into a local file path, a size or a MIME type. FileUtils.getPath returns a file
 * uri's own path and passes any other uri to getFilePath. getFilePath reads the display name from
 * the content resolver, copies the stream into cacheDir under that name and returns the copy's
 * path. getFile wraps that path in a File, and any failure in getFilePath is logged and gives
 * null.
 */
package com.taltaza.io.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

fun getFilePath(context: Context, contentUri: Uri): String? {
    try {

        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DISPLAY_NAME
        )

        // copies the content into the cache dir and returns the copy's path
        val returnCursor = context.contentResolver.query(contentUri, projection, null, null, null)
        if (returnCursor != null) {
            // The cursor is closed even if the name lookup throws, and a missing DISPLAY_NAME
            // column ends in the catch below, so the method returns null.
            val fileName = try {
                returnCursor.moveToFirst()
                val nameIndex = returnCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                returnCursor.getString(nameIndex)
            } finally {
                returnCursor.close()
            }
            // File(fileName).name keeps only the last segment, so a/b.pdf is written as
            // cacheDir/b.pdf, and an existing file of that name is overwritten.
            val file = File(context.cacheDir, File(fileName).name)
            val iStream: InputStream = context.contentResolver.openInputStream(contentUri)!!
            iStream.use {
                val outputStream = FileOutputStream(file)
                outputStream.use {
                    var read: Int
                    val maxBufferSize = 1 * 1024 * 1024
                    val bytesAvailable: Int = iStream.available()
                    // With 300 bytes available the buffer is 300 bytes, and with 0 it is the full
                    // 1 MiB; the loop still reads to end of stream, so this size only sets the
                    // chunk length.
                    val bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    val buffers = ByteArray(if (bufferSize > 0) bufferSize else maxBufferSize)
                    while (iStream.read(buffers).also { read = it } != -1) {
                        outputStream.write(buffers, 0, read)
                    }
                    iStream.close()
                    outputStream.close()
                }
            }

            return file.absolutePath
        } else {
            Log.d("", "returnCursor is null")
        }

    } catch (e: Exception) {
        Log.d("", "exception caught at getFilePath(): ${e}")
    }
    return null
}

object FileUtils {
    const val MIME_TYPE_Document = "application/*"

    /**
     * A file uri gives its own path; any other uri is copied into the cache dir by getFilePath.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        return getFilePath(context, uri)
    }

    fun getFile(context: Context, uri: Uri): File? {
        val path = getPath(context, uri) ?: return null
        return File(path)
    }

    fun getFileSizeInMB(file: File): Double {
        // Divides the byte count by 1,048,576, so 524,288 bytes gives 0.5.
        return file.length() / (1024.0 * 1024.0)
    }

    /**
     * Guessed from the extension; unknown extensions give "application/octet-stream".
     */
    fun getMimeType(file: File): String {
        // Lowercasing lets report.PDF map the same way as report.pdf.
        val extension = file.extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }
}
