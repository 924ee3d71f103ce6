/*
 * Shows a non-cancellable dialog for a newer version that offers an immediate update or a later
 * reminder, and hands each choice to the caller's callback.
 */
package com.example.stopsnoring

import android.app.AlertDialog
import android.content.Context

class UpdateDialog(private val context: Context) {
    
    fun show(versionInfo: VersionChecker.VersionInfo, onUpdate: () -> Unit, onLater: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle("发现新版本 v${versionInfo.versionName}")
            .setMessage("更新说明:\n${versionInfo.description}")
            .setPositiveButton("立即更新") { _, _ ->
                onUpdate()
            }
            .setNegativeButton("稍后提醒") { dialog, _ ->
                onLater()
                // onLater runs before the dismiss, and the positive button relies on AlertDialog
                // closing itself.
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
