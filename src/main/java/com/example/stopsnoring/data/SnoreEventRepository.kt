/*
 * Stores individual snore events in the snore_events table, reads them back, and deletes them by
 * sleep record or by user. Reads can be by sleep record, by user, for today, or as per-hour
 * counts. Each read maps every cursor row to a SnoreEvent, looking columns up by name, and orders
 * the rows by startTime. The time-filtered reads use a half-open [start, end) range on startTime
 * in epoch milliseconds. Every method gets its handle from dbHelper on each call, so no state is
 * kept between calls.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.Calendar

class SnoreEventRepository(context: Context) {
    private val dbHelper = DatabaseHelper(context)

    // 插入打鼾事件
    fun insertEvent(event: SnoreEvent): Long {
        // The event's id is not written. The return value is the row ID that SQLiteDatabase.insert
        // reports for the new row, or -1 if the insert failed.
        val db: SQLiteDatabase = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("userId", event.userId)
            put("sleepRecordId", event.sleepRecordId)
            put("startTime", event.startTime) // 直接存储 Long 类型
            put("duration", event.duration)
            put("intensity", event.intensity)
            put("waveformData", event.waveformData)
        }
        return db.insert("snore_events", null, values)
    }

    // 根据睡眠记录ID获取所有打鼾事件
    fun getEventsBySleepRecordId(sleepRecordId: Long): List<SnoreEvent> {
        val db = dbHelper.readableDatabase
        val events = mutableListOf<SnoreEvent>()

        // A null column list selects every column, and rows come back oldest first.
        val cursor = db.query(
            "snore_events",
            null,
            "sleepRecordId = ?",
            arrayOf(sleepRecordId.toString()),
            null, null,
            "startTime ASC"
        )

        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws if a named column is missing from the result, so a
            // schema mismatch fails instead of reading the wrong index.
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            val userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"))
            val recordId = cursor.getLong(cursor.getColumnIndexOrThrow("sleepRecordId"))
            val startTime = cursor.getLong(cursor.getColumnIndexOrThrow("startTime")) // 直接获取 Long 类型
            val duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))
            val intensity = cursor.getFloat(cursor.getColumnIndexOrThrow("intensity"))
            // getString returns null for a NULL waveformData, which matches the nullable property.
            val waveformData = cursor.getString(cursor.getColumnIndexOrThrow("waveformData"))

            events.add(SnoreEvent(id, userId, recordId, startTime, duration, intensity, waveformData))
        }

        cursor.close()
        return events
    }

    /**
     * 根据用户ID查询打鼾事件
     */
    fun getEventsByUserId(userId: String): List<SnoreEvent> {
        val db = dbHelper.readableDatabase
        val events = mutableListOf<SnoreEvent>()

        // This reader sorts newest first, unlike the other readers.
        val cursor = db.query(
            "snore_events",
            null,
            "userId = ?",
            arrayOf(userId),
            null, null,
            "startTime DESC"
        )

        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            val eventUserId = cursor.getString(cursor.getColumnIndexOrThrow("userId"))
            val recordId = cursor.getLong(cursor.getColumnIndexOrThrow("sleepRecordId"))
            val startTime = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"))
            val duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))
            val intensity = cursor.getFloat(cursor.getColumnIndexOrThrow("intensity"))
            val waveformData = cursor.getString(cursor.getColumnIndexOrThrow("waveformData"))

            events.add(SnoreEvent(id, eventUserId, recordId, startTime, duration, intensity, waveformData))
        }

        cursor.close()
        return events
    }

    /**
     * 获取今日的打鼾事件
     */
    fun getEventsByUserIdToday(userId: String): List<SnoreEvent> {
        val db = dbHelper.readableDatabase
        val events = mutableListOf<SnoreEvent>()

        // 计算今日开始和结束时间
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startTime = today.timeInMillis
        val endTime = startTime + 24 * 60 * 60 * 1000 // 加一天

        val cursor = db.query(
            "snore_events",
            null,
            "userId = ? AND startTime >= ? AND startTime < ?",
            arrayOf(userId, startTime.toString(), endTime.toString()),
            null, null,
            "startTime ASC"
        )

        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            val eventUserId = cursor.getString(cursor.getColumnIndexOrThrow("userId"))
            val recordId = cursor.getLong(cursor.getColumnIndexOrThrow("sleepRecordId"))
            val eventStartTime = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"))
            val duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))
            val intensity = cursor.getFloat(cursor.getColumnIndexOrThrow("intensity"))
            val waveformData = cursor.getString(cursor.getColumnIndexOrThrow("waveformData"))

            events.add(SnoreEvent(id, eventUserId, recordId, eventStartTime, duration, intensity, waveformData))
        }

        cursor.close()
        return events
    }

    /**
     * 获取指定时间段内每小时的打鼾次数
     * @param userId 用户ID
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return Map<小时数, 打鼾次数>，小时数为0-23
     */
    fun getHourlySnoreCount(userId: String, startTime: Long, endTime: Long): Map<Int, Int> {
        val db = dbHelper.readableDatabase
        val hourCountMap = mutableMapOf<Int, Int>()

        // 初始化0-23小时的计数为0
        for (hour in 0..23) {
            hourCountMap[hour] = 0
        }

        // Events are grouped by the local hour of startTime. The milliseconds are divided by 1000
        // for SQLite's unixepoch modifier, and localtime turns that into the device's own hour, so
        // in UTC startTime 3,600,000 gives '01'. COUNT(*) counts events, not their durations.
        val cursor = db.query(
            "snore_events",
            arrayOf(
                "strftime('%H', startTime / 1000, 'unixepoch', 'localtime') as hour",
                "COUNT(*) as count"
            ),
            "userId = ? AND startTime >= ? AND startTime < ?",
            arrayOf(userId, startTime.toString(), endTime.toString()),
            "hour",
            null,
            "hour"
        )

        while (cursor.moveToNext()) {
            // strftime yields two-digit text such as '01', and getInt reads it as 1, which
            // overwrites that hour's prefilled 0.
            val hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"))
            val count = cursor.getInt(cursor.getColumnIndexOrThrow("count"))
            hourCountMap[hour] = count
        }

        cursor.close()
        return hourCountMap
    }

    // 删除某条睡眠记录下的所有事件
    fun deleteEventsBySleepRecordId(sleepRecordId: Long) {
        val db = dbHelper.writableDatabase
        // Removes every event whose sleepRecordId matches, and does nothing if none match.
        db.delete(
            "snore_events",
            "sleepRecordId = ?",
            arrayOf(sleepRecordId.toString())
        )
    }

    /**
     * 删除指定用户的所有事件
     * @param userId 用户ID
     */
    fun deleteAllEvents(userId: String) {
        val db = dbHelper.writableDatabase
        // Removes this user's events across every sleep record.
        db.delete(
            "snore_events",
            "userId = ?",
            arrayOf(userId)
        )
    }
}
