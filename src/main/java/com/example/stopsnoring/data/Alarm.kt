/*
 * Holds one alarm's owner, start and end hour and minute, date span, repeat type, and holiday-skip
 * and enabled flags.
 */
package com.example.stopsnoring.data

data class Alarm(
    val id: Long = 0,
    val userId: String,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val startDate: Long,
    val endDate: Long,
    val repeatType: String = "daily",
    val skipHolidays: Boolean = false,  // 跳过法定节假日
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
