/*
 * Draws a vertical bar chart with a fixed title, one bar per value, the value above each bar and a
 * label below it. setData stores the values and labels, sets the scale maximum and requests a
 * redraw. onDraw lays the bars across the view width minus fixed margins. Labels are matched to
 * values by index, and a missing label draws as empty text.
 */
package com.example.stopsnoring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class BarChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var data: List<Float> = emptyList()
    private var labels: List<String> = emptyList()
    private var maxValue: Float = 0f

    // 画笔
    private val barPaint = Paint().apply {
        color = Color.rgb(79, 129, 189)
        isAntiAlias = true
    }

    private val textPaint = Paint().apply {
        color = Color.BLACK
        textSize = 36f
        isAntiAlias = true
    }

    private val labelPaint = Paint().apply {
        color = Color.GRAY
        textSize = 24f
        isAntiAlias = true
    }

    fun setData(data: List<Float>, labels: List<String>) {
        this.data = data
        this.labels = labels
        // The largest value becomes the full chart height. An empty or all-zero list keeps 1.
        this.maxValue = if (data.isEmpty()) 1f else data.maxOrNull()?.takeIf { it > 0f } ?: 1f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (data.isEmpty()) return

        val chartWidth = width - 120f  // 左右各留60
        val chartHeight = height - 120f - 40f  // 上60，下60，底部留40给标签

        // Each value gets an equal slot of chartWidth / size, split into 70% bar and 30% gap. For
        // a 1080-pixel view with 6 values the slot is 960 / 6 = 160, which gives 112-pixel bars
        // and 48-pixel gaps.
        val barWidth = (chartWidth / data.size) * 0.7f  // 70%宽度
        val spacing = (chartWidth / data.size) * 0.3f   // 30%间距

        // 绘制标题
        val titleText = "打呼噜频率"
        canvas.drawText(titleText, width / 2f - 60f, 60f / 2f, textPaint)

        // 绘制柱状图
        data.forEachIndexed { index, value ->
            val left = 60f + index * (barWidth + spacing) + spacing / 2f
            // Bar height is proportional to value / maxValue, and top is measured up from a
            // baseline 60 pixels above the bottom edge. With the example slot, bar 0 starts at 60
            // + 24 = 84.
            val barHeight = (value / maxValue) * chartHeight
            val top = height - 60f - barHeight

            // 绘制柱子
            canvas.drawRect(left, top, left + barWidth, height - 60f, barPaint)

            // 绘制数值
            val valueText = value.toInt().toString()
            // The value is truncated to an integer and drawn 10 pixels above the bar top. It is
            // shifted left by a fixed 10 pixels rather than by its measured width.
            canvas.drawText(valueText, left + barWidth / 2f - 10f, top - 10f, textPaint)

            // 绘制标签
            val labelBounds = Rect()
            // Measuring the label's bounds lets it be centred under its bar near the bottom edge.
            labelPaint.getTextBounds(labels.getOrNull(index) ?: "", 0, (labels.getOrNull(index) ?: "").length, labelBounds)
            canvas.drawText(labels.getOrNull(index) ?: "", left + barWidth / 2f - labelBounds.width() / 2f, height - 10f, labelPaint)
        }
    }
}
