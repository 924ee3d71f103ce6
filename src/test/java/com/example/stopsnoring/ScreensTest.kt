package com.example.stopsnoring

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun everyDeclaredActivityOpensWithItsLayout() {
        Backend.use()
        prefs.edit().putString("userId", "user-1").putString("phone", "13800000001").apply()
        val activities = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_ACTIVITIES).activities!!
        assertTrue(activities.size >= 16)
        for (info in activities) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<Activity>
            val intent = Intent(appContext, type).putExtra("SLEEP_RECORD_ID", 1L)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            assertFalse(info.name, activity.isFinishing)
            assertTrue(info.name, content.childCount == 1 && (content.getChildAt(0) as ViewGroup).childCount > 0)
        }
    }
}
