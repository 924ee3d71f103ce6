/*
 * One sleep session's values. id defaults to 0, and createdAt defaults to construction time in
 * epoch milliseconds.
 */
package com.example.stopsnoring.data

data class SleepRecord(
    val id: Long = 0,
    val userId: String,
    val startTime: Long,
    val endTime: Long,
    val snoreCount: Int,
    val totalDuration: Long,
    val avgIntensity: Float,
    val createdAt: Long = System.currentTimeMillis()
)
