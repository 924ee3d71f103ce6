/*
 * Pages through the snore events of one sleep record, one at a time. onCreate reads the record id
 * and an optional event id from the intent extras, loads the events and picks the starting index.
 * The prev and next buttons then move currentIndex and call updateDisplay. That method redraws the
 * counter, the text details, the waveform and the button states from snoreEvents[currentIndex].
 */
package com.example.stopsnoring.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.WaveformView
import com.example.stopsnoring.data.SnoreEvent
import com.example.stopsnoring.data.SnoreEventRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SnoreDetailActivity : AppCompatActivity() {

    private lateinit var prevButton: Button
    private lateinit var nextButton: Button
    private lateinit var indexTextView: TextView
    private lateinit var infoTextView: TextView
    private lateinit var waveformView: WaveformView
    private lateinit var eventRepository: SnoreEventRepository
    private var snoreEvents: List<SnoreEvent> = emptyList()
    /**
     * Stays within 0 until snoreEvents.size while the list is non-empty, because the button
     * handlers check both bounds before moving.
     */
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snore_detail)

        prevButton = findViewById(R.id.prevButton)
        nextButton = findViewById(R.id.nextButton)
        indexTextView = findViewById(R.id.indexTextView)
        infoTextView = findViewById(R.id.infoTextView)
        waveformView = findViewById(R.id.waveformView)
        eventRepository = SnoreEventRepository(this)

        val sleepRecordId = intent.getLongExtra("SLEEP_RECORD_ID", -1)
        val eventId = intent.getLongExtra("EVENT_ID", -1)

        // Without a record id, snoreEvents stays empty and no info text is set. The button
        // handlers then never change the index, since size - 1 is -1.
        if (sleepRecordId != -1L) {
            snoreEvents = eventRepository.getEventsBySleepRecordId(sleepRecordId)

            if (snoreEvents.isNotEmpty()) {
                // 如果指定了事件ID，找到它的索引
                if (eventId != -1L) {
                    // An event id that is not in this record falls back to the first event.
                    val targetIndex = snoreEvents.indexOfFirst { it.id == eventId }
                    currentIndex = if (targetIndex != -1) targetIndex else 0
                } else {
                    currentIndex = 0  // 从第一条开始
                }
                updateDisplay()
            } else {
                infoTextView.text = "没有打鼾记录"
            }
        }

        prevButton.setOnClickListener {
            if (currentIndex > 0) {
                currentIndex--
                updateDisplay()
            }
        }

        nextButton.setOnClickListener {
            if (currentIndex < snoreEvents.size - 1) {
                currentIndex++
                updateDisplay()
            }
        }
    }

    private fun updateDisplay() {
        if (snoreEvents.isEmpty()) return

        val event = snoreEvents[currentIndex]

        // 更新索引显示
        indexTextView.text = "${currentIndex + 1} / ${snoreEvents.size}"

        // 更新信息
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timeStr = timeFormat.format(Date(event.startTime))

        infoTextView.text = """
            时间: $timeStr
            时长: ${String.format("%.1f", event.duration / 1000.0)} 秒
            强度: ${String.format("%.2f", event.intensity)}
        """.trimIndent()

        // 加载并显示波形图
        val waveformData = event.waveformData
        if (waveformData != null && waveformData.isNotEmpty()) {
            try {
                // The waveform is stored as comma-separated numbers. Tokens that do not parse are
                // dropped, so "0.1,x,0.3" plots two points.
                val amplitudes = waveformData.split(",").mapNotNull { it.toFloatOrNull() }
                waveformView.setAmplitudes(amplitudes)
            } catch (e: Exception) {
                waveformView.clear()
            }
        } else {
            waveformView.clear()
        }

        // 更新按钮状态
        prevButton.isEnabled = (currentIndex > 0)
        nextButton.isEnabled = (currentIndex < snoreEvents.size - 1)
    }
}
