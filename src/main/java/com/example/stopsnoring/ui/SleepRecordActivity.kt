/*
 * Shows the current user's sleep history. It reads the user id from the "StopSnoring" preferences,
 * loads that user's sleep records, writes an aggregate summary into the header text, and hands the
 * same record list, together with a snore-event repository, to SleepRecordAdapter for the
 * per-night rows. All loading happens synchronously in onCreate.
 */
package com.example.stopsnoring.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.stopsnoring.R
import com.example.stopsnoring.data.SleepRecordRepository
import com.example.stopsnoring.data.SnoreEventRepository

class SleepRecordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_record)
        findViewById<Button>(R.id.backButton)?.setOnClickListener { finish() }

        val summaryTextView = findViewById<TextView>(R.id.summaryTextView)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        val userId = getSharedPreferences("StopSnoring", MODE_PRIVATE).getString("userId", "") ?: ""
        val repository = SleepRecordRepository(this)
        val eventRepository = SnoreEventRepository(this)
        val records = repository.getRecordsByUserId(userId)

        // 显示统计
        if (records.isEmpty()) {
            summaryTextView.text = "暂无睡眠记录"
        } else {
            val totalSnores = records.sumOf { it.snoreCount }
            val totalDuration = records.sumOf { it.totalDuration }
            // The intensity figure is a plain mean of each record's own average and is not
            // weighted by snore count, so records averaging 1.0 and 3.0 give 2.00 whatever their
            // counts.
            val avgIntensity = records.map { it.avgIntensity }.average()

            summaryTextView.text = """
                总记录: ${records.size}次
                总打鼾: ${totalSnores}次
                总时长: ${formatDuration(totalDuration)}
                平均强度: ${String.format("%.2f", avgIntensity)}
            """.trimIndent()
        }

        // 设置 RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = SleepRecordAdapter(this, records, eventRepository)
    }

    /**
     * Truncates to whole seconds and shows at most two units: 3,725,000 ms becomes 3725 s, then 62
     * min, then 1 h, and prints "1小时2分钟", while 59,999 ms prints "59秒".
     */
    private fun formatDuration(milliseconds: Long): String {
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        val hours = minutes / 60

        return if (hours > 0) {
            "${hours}小时${minutes % 60}分钟"
        } else if (minutes > 0) {
            "${minutes}分钟${seconds % 60}秒"
        } else {
            "${seconds}秒"
        }
    }
}
