/*
 * Maps a URL to a file in the app's external files directory, named after the URL's file name, and
 * returns that file if it exists or else downloads it through WebApiInterface. A cached hit calls
 * completed synchronously on the caller's thread. A download is written on a background task and
 * handed back on the UI thread. A missing body, a bad URL or an IO error ends without calling
 * completed.
 */
package com.taltaza.io.data

import android.content.Context
import android.util.Log

import com.taltaza.io.data.networking.WebApiInterface
import com.taltaza.io.extensions.getFileName

import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

import okhttp3.ResponseBody

class LocalFileStore(val context: Context, val api: WebApiInterface) {
    private val externalFilesDir: File? = context.getExternalFilesDir(null)
    private val locker: Any = Any()

    private fun downloadFile(url: String, completed: (File) -> Unit) {
        api.downloadFile(url) {
            val data = it.data ?: return@downloadFile
            runAsync {
                // The lock makes saves run one at a time, so two downloads that map to the same
                // file name never write it at the same time.
                val file = synchronized(locker) {
                    saveDownload(url, data)
                }
                file ?: return@runAsync
                runOnUiThread {
                    completed(file)
                }
            }
        }
    }

    private fun getLocalFileForUrl(url: String) : File? {
        return try {
            File(externalFilesDir?.path + File.separator + URL(url).getFileName())
        } catch (e: Exception) {
            Log.e("LocalFileStore", e.toString())
            null
        }
    }

    private fun saveDownload(url: String, body: ResponseBody) : File? {
        val path = getLocalFileForUrl(url) ?: return null
        // An existing file is removed first, and on IOException the partial file is deleted too,
        // so getFileWithUrl will not treat a truncated file as cached.
        if (path.exists()) {
            path.delete()
        }
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = body.byteStream()
            outputStream = FileOutputStream(path)
            inputStream.copyTo(outputStream)
            outputStream.flush()
            return path
        } catch (e: IOException) {
            Log.e("LocalFileStore", e.toString())
            path.delete()
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
        return null
    }

    fun deleteFilewithUrl(url: String) {
        val path = getLocalFileForUrl(url) ?: return
        if (path.exists()) {
            path.delete()
        }
    }

    fun getFileWithUrl(url: String, completed: (File) -> Unit) {
        val path = getLocalFileForUrl(url)
        if (path?.exists() == true) {
            completed(path)
            return
        }
        downloadFile(url, completed)
    }
}
