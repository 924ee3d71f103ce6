/*
 * Shows snoring statistics as a bar chart for today, this week or this month. onCreate wires the
 * back button and the period radio group, then draws the default period. Every radio change stores
 * the new period in currentPeriod and redraws through loadStatistics. loadStatistics reads the
 * user id from shared preferences and asks SleepStatisticsRepository for that period's rows. It
 * turns the rows into values and labels and hands both lists to BarChartView.
 */
package com.example.stopsnoring.ui

import android.os.Bundle
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.BarChartView
import com.example.stopsnoring.R
import com.example.stopsnoring.data.SleepStatisticsRepository
import java.util.Calendar

class StatisticsActivity : AppCompatActivity() {

    private lateinit var barChartView: BarChartView
    private lateinit var statisticsRepository: SleepStatisticsRepository
    /**
     * Only "day", "week" and "month" produce data; loadStatistics draws an empty chart for any
     * other value. It starts as "week", so the first draw in onCreate shows the weekly view before
     * any radio change.
     */
    private var currentPeriod: String = "week" // day, week, month

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)
        
        // 返回按钮点击事件
        findViewById<Button>(R.id.backButton)?.setOnClickListener {
            finish()
        }
        
        barChartView = findViewById(R.id.barChart)
        statisticsRepository = SleepStatisticsRepository(this)
        
        // 时间范围选择
        val periodRadioGroup = findViewById<RadioGroup>(R.id.periodRadioGroup)
        // Each selection change redraws at once, and an unrecognised id falls back to the weekly
        // view.
        periodRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            currentPeriod = when (checkedId) {
                R.id.dailyRadio -> "day"
                R.id.weeklyRadio -> "week"
                R.id.monthlyRadio -> "month"
                else -> "week"
            }
            loadStatistics()
        }
        
        // 加载统计数据
        loadStatistics()
    }
    
    private fun loadStatistics() {
        val prefs = getSharedPreferences("StopSnoring", MODE_PRIVATE)
        // A missing stored id falls back to an empty string, which is still passed to the
        // repository queries.
        val userId = prefs.getString("userId", "") ?: ""
        
        val frequencies: List<Float>
        val labels: List<String>
        val title: String
        
        when (currentPeriod) {
            "week" -> {
                // 获取本周统计
                val weeklyStats = statisticsRepository.getThisWeekStatistics(userId)
                // Snores per hour of snoring: 30 snores over 90 minutes gives 90 / 60f = 1.5 hours
                // and 30 / 1.5 = 20. Days with zero snoring minutes yield 0 instead of dividing by
                // zero.
                frequencies = weeklyStats.map { 
                    if (it.minutesWithSnoring > 0) {
                        (it.snoreCount / (it.minutesWithSnoring / 60f)).coerceAtLeast(0f)
                    } else {
                        0f
                    }
                }
                // These seven labels are fixed and are not taken from weeklyStats, so the chart
                // pairs them with the values by position only.
                labels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
                title = "本周日均每小时频率"
            }
            
            "month" -> {
                // 获取本月统计
                val monthlyStats = statisticsRepository.getThisMonthStatistics(userId)
                frequencies = monthlyStats.map { 
                    if (it.minutesWithSnoring > 0) {
                        (it.snoreCount / (it.minutesWithSnoring / 60f)).coerceAtLeast(0f)
                    } else {
                        0f
                    }
                }
                // Each bar is labelled with the day of month of its row's date, read in the
                // device's default time zone.
                labels = monthlyStats.map { 
                    val calendar = Calendar.getInstance().apply { timeInMillis = it.date }
                    "${calendar.get(Calendar.DAY_OF_MONTH)}日"
                }
                title = "本月日均每小时频率"
            }
            
            "day" -> {
                // 获取今日24小时数据
                val todayStats = getTodayHourlyFrequency(userId)
                // Hours 0 to 23 are inserted in order, and mutableMapOf keeps insertion order, so
                // these values line up with the sorted keys. Unlike the week and month views,
                // these values are raw snore counts per hour.
                frequencies = todayStats.values.toList()
                labels = todayStats.keys.sorted().map { "$it:00" }
                title = "今日每小时打鼾频率"
            }
            
            else -> {
                frequencies = emptyList()
                labels = emptyList()
                title = ""
            }
        }
        
        // 更新标题
        findViewById<TextView>(R.id.statsTitle).text = title
        
        // 设置图表数据
        barChartView.setData(frequencies, labels)
    }
    
    /**
     * Returns a map with 24 entries from hour to today's total snore count. Hours with no rows
     * stay at 0, and a row stamped 14:37 adds its count to key 14.
     */
    private fun getTodayHourlyFrequency(userId: String): Map<Int, Float> {
        // 从数据库获取今天的分钟统计
        val minuteStats = statisticsRepository.getTodayMinuteStats(userId)
        
        // 按小时分组累计鼾声次数
        val hourlyStats = mutableMapOf<Int, Float>()
        
        // 初始化24小时数据
        for (i in 0 until 24) {
            hourlyStats[i] = 0f
        }
        
        // 填充实际数据
        minuteStats.forEach { stats ->
            val calendar = Calendar.getInstance().apply { 
                timeInMillis = stats.minuteTimestamp 
            }
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val current = hourlyStats[hour] ?: 0f
            hourlyStats[hour] = current + stats.snoreCount
        }
        
        return hourlyStats
    }
}
