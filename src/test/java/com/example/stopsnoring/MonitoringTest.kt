package com.example.stopsnoring

import android.Manifest
import android.content.pm.PackageManager
import android.os.Vibrator
import android.widget.Switch
import com.example.stopsnoring.data.SleepRecordRepository
import com.example.stopsnoring.data.SleepStatisticsRepository
import com.example.stopsnoring.data.SnoreEventRepository
import com.example.stopsnoring.ui.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    @Before
    fun setUp() {
        Backend.use()
        prefs.edit().putString("userId", "sleeper").apply()
        Microphone.install()
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    private fun saveSettings(sensitivity: String, vibration: String, alerts: Boolean) {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.type(R.id.sensitivityEditText, sensitivity)
        settings.type(R.id.vibrationDurationEditText, vibration)
        settings.findViewById<Switch>(R.id.vibrationSwitch).isChecked = alerts
        settings.findViewById<Switch>(R.id.soundSwitch).isChecked = alerts
        settings.click(R.id.saveButton)
        assertTrue(settings.isFinishing)
    }

    private fun monitor(vararg sounds: Pair<Short, Long>): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.startStopButton)
        assertEquals("停止监测", main.text(R.id.startStopButton))
        for ((sound, ms) in sounds) Microphone.play(sound, ms)
        main.click(R.id.startStopButton)
        assertEquals("开始监测", main.text(R.id.startStopButton))
        return main
    }

    private val vibrator get() = shadowOf(appContext.getSystemService(Vibrator::class.java))

    @Test
    fun snoringIsAlertedStoredAndCountedWithTheSavedSettings() {
        saveSettings("0.5", "1200", alerts = true)
        // 90 is loud enough for the default threshold (16) but not for 0.5 × 200 = 100.
        monitor(90.toShort() to 1000L, 3000.toShort() to 1000L, 0.toShort() to 3500L)

        assertEquals("监测结束。打鼾次数: 1", ShadowToast.getTextOfLatestToast())
        val record = SleepRecordRepository(appContext).getRecordsByUserId("sleeper").single()
        assertEquals(1, record.snoreCount)
        assertTrue(record.avgIntensity > 0f)
        val event = SnoreEventRepository(appContext).getEventsBySleepRecordId(record.id).single()
        // The alert pauses detection for 2.5 s; the snore still ends as one event after it.
        assertTrue(event.duration >= 2400)
        assertTrue(event.waveformData!!.split(",").all { it.toFloat() == 3000f })
        assertEquals(event.duration, record.totalDuration)
        assertEquals(1, SleepStatisticsRepository(appContext).getTodayMinuteStats("sleeper").sumOf { it.snoreCount })
        assertEquals(1200L, vibrator.milliseconds)
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun switchedOffAlertsStayQuietAndAnUnparsableNumberSavesTheDefault() {
        saveSettings("abc", "", alerts = false)
        assertEquals(0.08f, prefs.getFloat("sensitivity", 0f))
        assertEquals(500, prefs.getInt("vibrationDuration", 0))

        monitor(3000.toShort() to 1000L, 0.toShort() to 3500L)

        assertEquals("监测结束。打鼾次数: 1", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, vibrator.milliseconds)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    @Test
    fun aRecorderStartedRightAfterAStopHasASingleReader() {
        // Each read takes 100 ms, so the first reader is still reading when the second start comes.
        val slow = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean) = size.also { Thread.sleep(100) }
        }
        ShadowAudioRecord.setSourceProvider { slow }
        val readers = java.util.Collections.synchronizedSet(mutableSetOf<Thread>())
        val recorder = AudioRecorder()
        recorder.setAudioCallback { readers.add(Thread.currentThread()) }
        assertTrue(recorder.start())
        Thread.sleep(50)
        recorder.stop()
        assertTrue(recorder.start())
        Thread.sleep(150)
        readers.clear()
        Thread.sleep(300)
        recorder.stop()
        assertEquals(1, readers.size)
    }

    @Test
    fun deniedMicrophoneShowsItsMessageAndStartsNothing() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.startStopButton)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        main.onRequestPermissionsResult(200, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("需要麦克风权限才能进行监测", ShadowToast.getTextOfLatestToast())
        assertEquals("开始监测", main.text(R.id.startStopButton))
        assertTrue(SleepRecordRepository(appContext).getRecordsByUserId("sleeper").isEmpty())
    }

    @Test
    fun logoutRemovesTheUserAndReturnsToLogin() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click(R.id.logoutButton)
        assertNull(prefs.getString("userId", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(settings.isFinishing)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().isFinishing)
    }
}
