package com.example.stopsnoring.data

/**
 * 每次打鼾事件的数据
 * @property id 主键
 * @property userId 用户ID
 * @property sleepRecordId 对应睡眠记录ID
 * @property startTime 事件开始时间
 * @property duration 持续时间
 * @property intensity 强度等级
 * @property waveformData 音频波形数据
 */
data class SnoreEvent(
    val id: Long = 0,
    val userId: String,
    val sleepRecordId: Long,
    val startTime: Long,
    val duration: Long,
    val intensity: Float,
    val waveformData: String? = null
)
