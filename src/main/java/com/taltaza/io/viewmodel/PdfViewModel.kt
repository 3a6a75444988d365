/*
 * Supplies observers with a Uri to a PDF kept in the app cache directory, reusing the cached copy
 * unless a new one is asked for and otherwise downloading it with OkHttp. getLoadedFile stores the
 * URL in the top-level REMOTE_PDF_URL, starts loadPdf and returns the same LiveData on every call,
 * so observers get the Uri whenever a load finishes. The inProgress flag stops overlapping loads;
 * the network callbacks clear it and publish results by posting to the main looper.
 */
package com.taltaza.io.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal const val PDF_CACHED_FILE_NAME = "privacy_policy.pdf"
class PdfViewModel(private val context: Context) : ViewModel() {
    private val pdfPath = MutableLiveData<Uri>()
    private var inProgress = false

    fun getLoadedFile(pdfUrl:String,newPdf : Boolean) : LiveData<Uri> {
        // The URL is overwritten even when a load is already running; that running request keeps
        // the URL it was built with.
        REMOTE_PDF_URL = pdfUrl
        loadPdf(newPdf)
        return pdfPath
    }

    private fun loadPdf(newPdf : Boolean){
        // A second call during a download returns at once; the caller still observes pdfPath and
        // gets the Uri the running download posts.
        if(inProgress) return
        inProgress = true
        if(!newPdf) {
            val file = File(context.cacheDir, PDF_CACHED_FILE_NAME)
            // The cached file is used only when newPdf is false, so passing true always forces a
            // fresh download over it.
            if (file.exists() && file.canRead()) {
                pdfPath.value = Uri.fromFile(file)
                inProgress = false
                return
            }
        }
        val client = OkHttpClient.Builder().build()
        val request = Request.Builder()
            .url(REMOTE_PDF_URL)
            .build()

        // enqueue runs these callbacks on OkHttp worker threads, which is why every state change
        // is posted to the main looper.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Failure only clears the flag: pdfPath keeps any earlier value and observers
                // receive nothing new.
                Handler(Looper.getMainLooper()).post {
                    inProgress = false
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    Handler(Looper.getMainLooper()).post {
                        inProgress = false
                    }
                    return
                }

                val file = File(context.cacheDir, PDF_CACHED_FILE_NAME)

                val body = response.body()
                val inputStream = BufferedInputStream(body?.byteStream())
                var outputStream: FileOutputStream? = null
                try {
                    outputStream = FileOutputStream(file)
                    inputStream.copyTo(outputStream)
                    outputStream.flush()
                    outputStream.close()
                } catch (e: IOException) {
                    // A partly written file is removed so that a later call with newPdf false does
                    // not treat it as a valid cached copy.
                    file.delete()
                    Handler(Looper.getMainLooper()).post {
                        inProgress = false
                    }
                    return
                } finally {
                    outputStream?.close()
                    inputStream.close()
                    body?.close()
                }

                // The Uri is published only after the copy completed and the streams were closed.
                Handler(Looper.getMainLooper()).post {
                    pdfPath.value = Uri.fromFile(file)
                    inProgress = false
                }
            }
        })
    }
}

internal var REMOTE_PDF_URL = ""
