/*
 * Downloads an update APK into the app's files on a background thread, tells the listener on the
 * main thread, then opens the package installer on the file through the app's FileProvider.
 * destroy stops a download under way and drops the listener.
 */
package com.example.stopsnoring

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class ApkDownloader(private val context: Context) {

    interface DownloadListener {
        fun onDownloadCompleted()
        fun onDownloadFailed(error: String)
    }

    private val TAG = "ApkDownloader"
    private val handler = Handler(Looper.getMainLooper())
    private var listener: DownloadListener? = null
    @Volatile
    private var cancelled = false

    fun setListener(listener: DownloadListener) {
        this.listener = listener
    }

    fun download(url: String, fileName: String) {
        cancelled = false
        val file = File(context.filesDir, fileName)
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("HTTP ${connection.responseCode}")
                }
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (!cancelled) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
                connection.disconnect()
                if (cancelled) {
                    file.delete()
                    return@Thread
                }
                handler.post {
                    if (cancelled) return@post
                    listener?.onDownloadCompleted()
                    install(file)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download failed", e)
                file.delete()
                if (!cancelled) {
                    handler.post { listener?.onDownloadFailed(e.message ?: "网络错误") }
                }
            }
        }.start()
    }

    private fun install(file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun destroy() {
        cancelled = true
        listener = null
    }
}
