/*
 * Binds one row per sleep record. Each bind formats the record's times and totals, queries the
 * snore-event repository synchronously for that record's events, lists them, and counts them per
 * hour of day through calculateHourlyFrequency. Tapping a row that has events starts
 * SnoreDetailActivity with the record id, and that screen reloads the same events. The record list
 * is fixed at construction, and getItemCount reports its size.
 */
package com.example.stopsnoring.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.stopsnoring.R
import com.example.stopsnoring.data.SleepRecord
import com.example.stopsnoring.data.SnoreEvent
import com.example.stopsnoring.data.SnoreEventRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SleepRecordAdapter(
    private val activity: AppCompatActivity,
    private val records: List<SleepRecord>,
    private val eventRepository: SnoreEventRepository
) : RecyclerView.Adapter<SleepRecordAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.recordTextView)
        val snoreEventsTextView: TextView = itemView.findViewById(R.id.snoreEventsTextView)
        val hourlyStatsTextView: TextView = itemView.findViewById(R.id.hourlyStatsTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated against the parent without attaching, so the item layout's root keeps its
        // declared layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sleep_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

        val dateStr = dateFormat.format(Date(record.startTime))
        val startTimeStr = timeFormat.format(Date(record.startTime))
        val endTimeStr = timeFormat.format(Date(record.endTime))
        val durationStr = formatDuration(record.totalDuration)

        holder.textView.text = """
            日期: $dateStr
            开始: $startTimeStr
            结束: $endTimeStr
            时长: $durationStr
            打鼾次数: ${record.snoreCount}次
            平均强度: ${String.format("%.2f", record.avgIntensity)}
        """.trimIndent()

        // 显示打鼾事件详情
        val events = eventRepository.getEventsBySleepRecordId(record.id)
        // The events fetched here are captured by the click listener below, so whether a tap opens
        // the detail screen depends on the events present at bind time.
        if (events.isEmpty()) {
            holder.snoreEventsTextView.text = "  无详细打鼾记录"
            holder.snoreEventsTextView.visibility = View.VISIBLE
        } else {
            val eventsText = buildString {
                appendLine("  打鼾详情 (点击查看波形图):")
                events.forEachIndexed { index, event ->
                    val eventTime = timeFormat.format(Date(event.startTime))
                    val eventDuration = formatDuration(event.duration)
                    append("    ${index + 1}. $eventTime - 时长: $eventDuration\n")
                }
            }
            holder.snoreEventsTextView.text = eventsText
            holder.snoreEventsTextView.visibility = View.VISIBLE
        }

        // 有打鼾事件时点击打开详情页，传递记录 ID
        holder.itemView.setOnClickListener {
            // Rows with no events still get a listener, but a tap on them does nothing.
            if (events.isNotEmpty()) {
                val intent = Intent(activity, SnoreDetailActivity::class.java)
                intent.putExtra("SLEEP_RECORD_ID", record.id)
                activity.startActivity(intent)
            }
        }

        // 显示每小时打鼾频率统计
        val hourlyStats = calculateHourlyFrequency(events, record.startTime, record.endTime)
        val hourlyText = buildString {
            appendLine("  每小时频率:")
            hourlyStats.forEach { (hour, count) ->
                if (count > 0) {
                    val hourFormat = "%02d".format(hour)
                    // Hour 23 prints its end as "24:00" because hour + 1 is not wrapped.
                    val nextHourFormat = "%02d".format(hour + 1)
                    appendLine("    $hourFormat:00 - $nextHourFormat:00 : ${count}次")
                }
            }
            // The fallback line appears only when every count is zero, which includes the case
            // where the map is empty.
            if (hourlyStats.values.sum() == 0) {
                append("    无打鼾")
            }
        }
        holder.hourlyStatsTextView.text = hourlyText
        holder.hourlyStatsTextView.visibility = View.VISIBLE
    }

    override fun getItemCount() = records.size

    /**
     * Unlike the activity's version, this never rolls over into hours, so 3,725,000 ms prints
     * "62分5秒".
     */
    private fun formatDuration(milliseconds: Long): String {
        val seconds = milliseconds / 1000
        val minutes = seconds / 60

        return if (minutes > 0) {
            "${minutes}分${seconds % 60}秒"
        } else {
            "${seconds}秒"
        }
    }

    /**
     * 计算每小时打鼾频率
     * @param events 打鼾事件列表
     * @param startTime 睡眠开始时间
     * @param endTime 睡眠结束时间
     * @return 每小时打鼾次数的映射 (小时 -> 次数)
     */
    private fun calculateHourlyFrequency(events: List<SnoreEvent>, startTime: Long, endTime: Long): Map<Int, Int> {
        // mutableMapOf keeps insertion order. The seeded hours therefore come out in ascending
        // order from the start hour, and any hour first reached through an event is appended after
        // them.
        val hourlyMap = mutableMapOf<Int, Int>()

        // 计算睡眠持续的小时范围
        val startCalendar = Calendar.getInstance().apply { timeInMillis = startTime }
        val endCalendar = Calendar.getInstance().apply { timeInMillis = endTime }
        val startHour = startCalendar.get(Calendar.HOUR_OF_DAY)
        val endHour = endCalendar.get(Calendar.HOUR_OF_DAY)

        // 初始化所有涉及的小时
        for (hour in startHour..endHour) {
            hourlyMap[hour] = 0
        }

        // 统计每个小时的打鼾次数
        events.forEach { event ->
            val calendar = Calendar.getInstance().apply { timeInMillis = event.startTime }
            // Events are bucketed by the local hour of their start time regardless of date, so
            // events at 01:10 on two different days share bucket 1.
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            hourlyMap[hour] = (hourlyMap[hour] ?: 0) + 1
        }

        return hourlyMap
    }
}
