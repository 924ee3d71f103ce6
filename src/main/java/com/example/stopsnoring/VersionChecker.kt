/*
 * Asks a remote endpoint whether a newer build of the app exists, and reports the answer to a
 * listener. checkForUpdate starts a CheckUpdateTask, which does the HTTP request and JSON parsing
 * on a background thread. The task folds the outcome into one UpdateResult, and onPostExecute
 * turns that into exactly one UpdateListener call on the main thread. downloadApk is separate: it
 * hands a download URL to whatever activity handles ACTION_VIEW.
 */
package com.example.stopsnoring

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The context is used twice: to read the installed package's version code, and to start the
 * activity in downloadApk.
 */
class VersionChecker(private val context: Context) {
    private val TAG = "VersionChecker"

    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val description: String,
        val downloadUrl: String
    )

    interface UpdateListener {
        fun onUpdateAvailable(versionInfo: VersionInfo)
        fun onNoUpdate()
        fun onError(message: String)
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once.
     */
    fun checkForUpdate(listener: UpdateListener) {
        CheckUpdateTask(listener).execute()
    }

    private inner class CheckUpdateTask(private val listener: UpdateListener) : AsyncTask<Void, Void, UpdateResult>() {

        override fun doInBackground(vararg params: Void?): UpdateResult {
            try {
                // The installed version code is sent, and the server's answer alone decides whether
                // a newer version exists.
                @Suppress("DEPRECATION")
                val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                // The base URL comes from the "stopsnoring.update.url" system property, or the
                // default when that property is unset; with installed code 12 the request goes to
                // base + "/api/check-update/12".
                val url = URL(System.getProperty("stopsnoring.update.url", "https://updates.example") + "/api/check-update/$installed")
                Log.d(TAG, "Checking update from: $url")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Both limits are 10 seconds. A timeout throws, and the catch below turns it into
                // an Error result.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val responseCode = connection.responseCode
                Log.d(TAG, "Update check response code: $responseCode")
                
                // Only 200 is treated as success, so any other status, including other 2xx codes,
                // becomes an Error carrying the code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                    connection.disconnect()

                    Log.d(TAG, "Update check response: $response")

                    val jsonResponse = JSONObject(response)
                    // If "updateAvailable" is missing or not a boolean, getBoolean throws
                    // JSONException, which ends up as an Error result.
                    val updateAvailable = jsonResponse.getBoolean("updateAvailable")

                    // The four version fields are required only when an update is reported; if any
                    // is missing, the response becomes an Error rather than a partial VersionInfo.
                    if (updateAvailable) {
                        val versionCode = jsonResponse.getInt("versionCode")
                        val versionName = jsonResponse.getString("versionName")
                        val description = jsonResponse.getString("description")
                        val downloadUrl = jsonResponse.getString("downloadUrl")

                        val versionInfo = VersionInfo(versionCode, versionName, description, downloadUrl)
                        return UpdateResult.Available(versionInfo)
                    } else {
                        return UpdateResult.NotAvailable
                    }
                } else {
                    connection.disconnect()
                    return UpdateResult.Error("服务器响应错误: $responseCode")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking update", e)
                // This covers URL, network and JSON failures alike; an exception with no message
                // falls back to the generic network-error text.
                return UpdateResult.Error(e.message ?: "网络错误")
            }
        }

        /**
         * This runs on the main thread, so listener implementations may update the UI directly.
         */
        override fun onPostExecute(result: UpdateResult) {
            when (result) {
                is UpdateResult.Available -> listener.onUpdateAvailable(result.info)
                is UpdateResult.NotAvailable -> listener.onNoUpdate()
                is UpdateResult.Error -> listener.onError(result.message)
            }
        }
    }

    /**
     * Each subclass maps to one listener method, and because the class is sealed the when in
     * onPostExecute must cover all three.
     */
    sealed class UpdateResult {
        data class Available(val info: VersionInfo) : UpdateResult()
        object NotAvailable : UpdateResult()
        data class Error(val message: String) : UpdateResult()
    }

    /**
     * Nothing is downloaded here; the URL is only handed to whichever app resolves ACTION_VIEW for
     * it.
     */
    fun downloadApk(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}
