package com.example.stopsnoring

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.example.stopsnoring.data.SleepRecord
import com.example.stopsnoring.data.SleepRecordRepository
import com.example.stopsnoring.data.SleepStatisticsRepository
import com.example.stopsnoring.data.SnoreEvent
import com.example.stopsnoring.data.SnoreEventRepository
import com.example.stopsnoring.ui.SleepRecordActivity
import com.example.stopsnoring.ui.SleepRecordAdapter
import com.example.stopsnoring.ui.SnoreDetailActivity
import com.example.stopsnoring.ui.StatisticsActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private val today3am = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 3); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Before
    fun user() = prefs.edit().putString("userId", "sleeper").apply()

    private fun session(start: Long, vararg events: Pair<Long, String>): Long {
        val id = SleepRecordRepository(appContext).insertRecord(
            SleepRecord(userId = "sleeper", startTime = start, endTime = start + 3_600_000, snoreCount = events.size, totalDuration = 3_600_000, avgIntensity = 2f)
        )
        events.forEach { (at, waveform) ->
            SnoreEventRepository(appContext).insertEvent(SnoreEvent(userId = "sleeper", sleepRecordId = id, startTime = at, duration = 3000, intensity = 2f, waveformData = waveform))
        }
        return id
    }

    @Test
    fun recordsShowTheSessionsAndOpenTheirEvents() {
        val withEvents = session(today3am, today3am + 60_000 to "1.0,2.0,3.0", today3am + 120_000 to "4.0,5.0")
        session(today3am - 86_400_000)
        val records = Robolectric.buildActivity(SleepRecordActivity::class.java).setup().get()
        assertEquals("总记录: 2次\n总打鼾: 2次\n总时长: 2小时0分钟\n平均强度: 2.00", records.text(R.id.summaryTextView))

        val list = records.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as SleepRecordAdapter
        val rows = (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).also { holder -> adapter.bindViewHolder(holder, it) } }
        assertTrue(rows[0].snoreEventsTextView.text.contains("打鼾详情"))
        assertTrue(rows[0].hourlyStatsTextView.text.contains("03:00 - 04:00 : 2次"))
        assertEquals(2, SnoreEventRepository(appContext).getHourlySnoreCount("sleeper", today3am, today3am + 3_600_000)[3])
        assertEquals("  无详细打鼾记录", rows[1].snoreEventsTextView.text)
        rows[1].itemView.performClick()
        assertNull(shadowOf(records).nextStartedActivity)

        rows[0].itemView.performClick()
        val intent = shadowOf(records).nextStartedActivity
        assertEquals(withEvents, intent.getLongExtra("SLEEP_RECORD_ID", -1))
        val detail = Robolectric.buildActivity(SnoreDetailActivity::class.java, intent).setup().get()
        val prev = detail.findViewById<View>(R.id.prevButton)
        val next = detail.findViewById<View>(R.id.nextButton)
        assertEquals("1 / 2", detail.text(R.id.indexTextView))
        assertTrue(detail.text(R.id.infoTextView).contains("时长: 3.0 秒"))
        assertFalse(prev.isEnabled)
        assertTrue(next.isEnabled)
        next.performClick()
        assertEquals("2 / 2", detail.text(R.id.indexTextView))
        assertFalse(next.isEnabled)
        assertTrue(prev.isEnabled)
        prev.performClick()
        assertEquals("1 / 2", detail.text(R.id.indexTextView))
    }

    @Suppress("UNCHECKED_CAST")
    private fun StatisticsActivity.bars(radio: Int): List<Float> {
        findViewById<RadioButton>(radio).performClick()
        val chart = findViewById<BarChartView>(R.id.barChart)
        return BarChartView::class.java.getDeclaredField("data").apply { isAccessible = true }.get(chart) as List<Float>
    }

    @Test
    fun statisticsChartTheStoredCountsPerHourAndPerDay() {
        val stats = SleepStatisticsRepository(appContext)
        stats.addSnoreMinuteRecord("sleeper", today3am, 2)
        stats.addSnoreMinuteRecord("sleeper", today3am + 30_000, 1)
        stats.addSnoreMinuteRecord("sleeper", today3am + 60_000, 3)
        val screen = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        val calendar = Calendar.getInstance()

        val day = screen.bars(R.id.dailyRadio)
        assertEquals("今日每小时打鼾频率", screen.text(R.id.statsTitle))
        assertEquals(24, day.size)
        assertEquals(6f, day[3])
        assertEquals(6f, day.sum())
        // 6 snores over 2 minutes with snoring: 6 / (2 / 60) = 180 per hour, on today's bar only.
        val week = screen.bars(R.id.weeklyRadio)
        assertEquals(180f, week[(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7], 0.01f)
        assertEquals(180f, week.sum(), 0.01f)
        val month = screen.bars(R.id.monthlyRadio)
        assertEquals(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), month.size)
        assertEquals(180f, month[calendar.get(Calendar.DAY_OF_MONTH) - 1], 0.01f)
        assertEquals(180f, month.sum(), 0.01f)
    }

    @Test
    fun withoutDataTheChartsShowZeros() {
        val screen = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        for (radio in listOf(R.id.dailyRadio, R.id.weeklyRadio, R.id.monthlyRadio)) {
            assertTrue(screen.bars(radio).all { it == 0f })
        }
        val records = Robolectric.buildActivity(SleepRecordActivity::class.java).setup().get()
        assertEquals("暂无睡眠记录", records.text(R.id.summaryTextView))
    }
}
