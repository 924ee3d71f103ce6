package com.example.stopsnoring

import android.app.AlertDialog
import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = Backend.use()
    private val released = server.latestVersion

    @After
    fun restore() {
        server.latestVersion = released
    }

    private fun updateDialog(): AlertDialog {
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun settingsFindsTheUpdateDownloadsItAndOpensTheInstaller() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click(R.id.checkUpdateButton)
        val dialog = updateDialog()
        assertEquals("发现新版本 v1.1.0", shadowOf(dialog).title)
        assertEquals("更新说明:\n优化打鼾检测\n修复已知问题", shadowOf(dialog).message)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("installer") { app.peekNextStartedActivity() != null }
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.example.stopsnoring.fileprovider/updates/stopsnoring_update.apk", install.data.toString())
        assertArrayEquals(File("stubs/backend/stopsnoring-1.1.0.apk").readBytes(), File(appContext.filesDir, "stopsnoring_update.apk").readBytes())
    }

    @Test
    fun noNewerVersionAndAFailedCheckAreSaid() {
        server.latestVersion = JSONObject(released.toString()).put("versionCode", 1)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click(R.id.checkUpdateButton)
        waitForToast("已是最新版本")

        // Once the offered version is installed, it is not offered again.
        server.latestVersion = released
        @Suppress("DEPRECATION")
        shadowOf(appContext.packageManager).getInternalMutablePackageInfo(appContext.packageName).versionCode = 2
        settings.click(R.id.checkUpdateButton)
        waitForToast("已是最新版本")

        Backend.down()
        settings.click(R.id.checkUpdateButton)
        waitForToast("检查更新失败: ")
    }

    @Test
    fun mainScreenOffersTheUpdateAndSaysWhenTheDownloadFailsOrHasNoLink() {
        server.latestVersion = JSONObject(released.toString()).put("apk", "missing.apk")
        prefs.edit().putString("userId", "updater").apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("下载失败: HTTP 404")

        UpdateDownloadAction(VersionChecker.VersionInfo(2, "1.1.0", "", ""), main).invoke()
        assertEquals("下载链接无效", ShadowToast.getTextOfLatestToast())
    }
}
