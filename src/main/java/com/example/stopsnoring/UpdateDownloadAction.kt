/*
 * Acts as a callable update action: if the version info has a download URL, it starts downloading
 * the APK through the activity's downloader. Otherwise it shows a toast saying the link is
 * invalid.
 */
package com.example.stopsnoring

import android.widget.Toast

class UpdateDownloadAction(
    private val versionInfo: VersionChecker.VersionInfo,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        if (versionInfo.downloadUrl.isNotEmpty()) {
            activity.apkDownloader.download(versionInfo.downloadUrl, "stopsnoring_update.apk")
        } else {
            Toast.makeText(activity, "下载链接无效", Toast.LENGTH_SHORT).show()
        }
    }
}
