/*
 * Keeps per-minute snore counts in the snore_minute_stats table and reads them back in several
 * shapes: today's minute series, today's totals, and one total per day for the current week or
 * month. All writes go through addSnoreMinuteRecord, which folds every call into a single row per
 * user and minute. Every reader filters by userId and a half-open [start, end) range on
 * minuteTimestamp. Day boundaries come from a Calendar in the default timezone, and each day ends
 * 86,400,000 ms after its start. Each method opens its own handle from dbHelper and closes it
 * before returning, so the only state calls share is the table.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context

import java.util.Calendar

class SleepStatisticsRepository(context: Context) {
    private val dbHelper = DatabaseHelper(context)

    /**
     * One entry of the minute series: the minute's start in epoch milliseconds and the count
     * accumulated for it.
     */
    data class MinuteStat(
        val minuteTimestamp: Long,
        val snoreCount: Int
    )

    /**
     * 记录检测到的打鼾并更新分钟统计数据
     * @param userId 用户ID
     * @param timestamp 事件发生时间戳
     * @param count 要添加的打鼾次数
     */
    fun addSnoreMinuteRecord(userId: String, timestamp: Long, count: Int) {
        val db = dbHelper.writableDatabase

        // 计算当前分钟的时间戳（去除秒和毫秒）
        val minuteTimestamp = timestamp / (60 * 1000) * (60 * 1000)

        // 查询该分钟是否已存在记录
        val selection = "userId = ? AND minuteTimestamp = ?"
        val selectionArgs = arrayOf(userId, minuteTimestamp.toString())

        // The existing count is read first so that repeated calls for the same user and minute add
        // to one row instead of inserting duplicates.
        val cursor = db.query(
            "snore_minute_stats",
            arrayOf("snoreCount"),
            selection,
            selectionArgs,
            null, null, null
        )

        if (cursor.moveToFirst()) {
            // 记录已存在，更新计数
            val currentCount = cursor.getInt(0)

            val values = ContentValues().apply {
                // The new count is the stored one plus the increment: with 3 stored and count 2
                // the row becomes 5. The update reuses the lookup's userId and minute filter.
                put("snoreCount", currentCount + count)
            }

            db.update(
                "snore_minute_stats",
                values,
                selection,
                arrayOf(userId, minuteTimestamp.toString())
            )
        } else {
            // 记录不存在，创建新记录
            val values = ContentValues().apply {
                put("userId", userId)
                put("minuteTimestamp", minuteTimestamp)
                put("snoreCount", count)
                // createdAt is written only when the row is first inserted, and later additions to
                // the same minute leave it unchanged.
                put("createdAt", System.currentTimeMillis())
            }

            db.insert("snore_minute_stats", null, values)
        }

        cursor.close()
        db.close()
    }

    /**
     * 获取今日的分钟打鼾次数统计数据
     * @param userId 用户ID
     * @return 分钟打鼾次数统计列表
     */
    fun getTodayMinuteStats(userId: String): List<MinuteStat> {
        val stats = mutableListOf<MinuteStat>()
        val db = dbHelper.readableDatabase

        val startOfDay = getStartOfDay(System.currentTimeMillis())
        // The range is half-open, so a minute that starts exactly at the next midnight belongs to
        // tomorrow.
        val endOfDay = startOfDay + 24 * 60 * 60 * 1000

        val columns = arrayOf("minuteTimestamp", "snoreCount")

        val selection = "userId = ? AND minuteTimestamp >= ? AND minuteTimestamp < ?"

        val selectionArgs = arrayOf(userId, startOfDay.toString(), endOfDay.toString())

        // Rows are sorted ascending, so the list starts with today's earliest minute. Minutes
        // without a stored row are absent, and the list is empty when nothing matched.
        val cursor = db.query(
            "snore_minute_stats",
            columns,
            selection,
            selectionArgs,
            null, null,
            "minuteTimestamp ASC"
        )

        while (cursor.moveToNext()) {
            val stat = MinuteStat(
                minuteTimestamp = cursor.getLong(0),
                snoreCount = cursor.getInt(1)
            )
            stats.add(stat)
        }

        cursor.close()
        db.close()

        return stats
    }

    data class DailyStat(
        val date: Long,
        val snoreCount: Int,
        val minutesWithSnoring: Int
    )

    /**
     * 获取今日的统计数据
     * @param userId 用户ID
     * @return 每日总打鼾次数和统计分钟数
     */
    fun getTodayStatistics(userId: String): DailyStat {
        val db = dbHelper.readableDatabase

        val startOfDay = getStartOfDay(System.currentTimeMillis())
        val endOfDay = startOfDay + 24 * 60 * 60 * 1000

        var dailyCount = 0
        var minutesWithData = 0

        /**
         * COUNT(*) gives the number of stored minutes in the range. SUM over zero rows is NULL, so
         * COALESCE turns it into 0 and a day without data reads as 0 and 0.
         */
        val query = """
            SELECT COUNT(*), COALESCE(SUM(snoreCount), 0)
            FROM snore_minute_stats 
            WHERE userId = ? AND minuteTimestamp >= ? AND minuteTimestamp < ?
        """

        val selectionArgs = arrayOf(userId, startOfDay.toString(), endOfDay.toString())

        val cursor = db.rawQuery(query, selectionArgs)

        /**
         * An aggregate query without GROUP BY returns one row, so this branch normally runs. The
         * zero defaults apply only if it does not.
         */
        if (cursor.moveToFirst()) {
            minutesWithData = cursor.getInt(0)
            dailyCount = cursor.getInt(1)
        }

        cursor.close()
        db.close()

        return DailyStat(
            date = System.currentTimeMillis(),
            snoreCount = dailyCount,
            minutesWithSnoring = minutesWithData
        )
    }

    /**
     * 获取本周的统计数据
     * @param userId 用户ID
     * @return 本周每日统计数据列表
     */
    fun getThisWeekStatistics(userId: String): List<DailyStat> {
        val stats = mutableListOf<DailyStat>()
        val db = dbHelper.readableDatabase

        val calendar = Calendar.getInstance()
        // With Monday as the first day, setting DAY_OF_WEEK to Monday moves to the Monday of the
        // week that contains today. On a Sunday this goes back six days.
        calendar.firstDayOfWeek = Calendar.MONDAY  // 设置周一为一周的第一天
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)  // 设置为本周的第一天（周一）
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // 遍历本周的每一天（周一到周日，共7天）
        for (i in 0 until 7) {
            val startOfDay = calendar.timeInMillis
            val endOfDay = startOfDay + 24 * 60 * 60 * 1000

            val query = """
                SELECT COUNT(*), COALESCE(SUM(snoreCount), 0)
                FROM snore_minute_stats 
                WHERE userId = ? AND minuteTimestamp >= ? AND minuteTimestamp < ?
            """

            val selectionArgs = arrayOf(userId, startOfDay.toString(), endOfDay.toString())

            val cursor = db.rawQuery(query, selectionArgs)

            var dailyCount = 0
            var minutesWithData = 0
            if (cursor.moveToFirst()) {
                minutesWithData = cursor.getInt(0)
                dailyCount = cursor.getInt(1)
            }

            cursor.close()

            stats.add(
                DailyStat(
                    date = startOfDay,
                    snoreCount = dailyCount,
                    minutesWithSnoring = minutesWithData
                )
            )

            // This moves the calendar to the next day's midnight, and the next pass reads
            // startOfDay from the calendar rather than from endOfDay.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        db.close()
        return stats
    }

    /**
     * 获取本月的统计数据
     * @param userId 用户ID
     * @return 本月每日统计数据列表
     */
    fun getThisMonthStatistics(userId: String): List<DailyStat> {
        val stats = mutableListOf<DailyStat>()
        val db = dbHelper.readableDatabase

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_MONTH, 1)  // Set to first day of month
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // 获取本月的最后一天
        val lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        // 遍历本月的每一天
        for (i in 0 until lastDayOfMonth) {
            val startOfDay = calendar.timeInMillis
            val endOfDay = startOfDay + 24 * 60 * 60 * 1000

            val query = """
                SELECT COUNT(*), COALESCE(SUM(snoreCount), 0)
                FROM snore_minute_stats 
                WHERE userId = ? AND minuteTimestamp >= ? AND minuteTimestamp < ?
            """

            val selectionArgs = arrayOf(userId, startOfDay.toString(), endOfDay.toString())

            val cursor = db.rawQuery(query, selectionArgs)

            var dailyCount = 0
            var minutesWithData = 0
            if (cursor.moveToFirst()) {
                minutesWithData = cursor.getInt(0)
                dailyCount = cursor.getInt(1)
            }

            cursor.close()

            stats.add(
                DailyStat(
                    date = startOfDay,
                    snoreCount = dailyCount,
                    minutesWithSnoring = minutesWithData
                )
            )

            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        db.close()
        return stats
    }

    /**
     * 获取指定日期的开始时间戳（当天0点0分0秒）
     */
    private fun getStartOfDay(timestamp: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

}
