/*
 * Writes and reads sleep_records rows through a DatabaseHelper, grouping them by userId.
 * insertRecord stores every field except id, so the database assigns the row id. That returned id
 * is what updateRecord later needs in record.id to find the row again. getRecordsByUserId maps
 * rows back into SleepRecord values, newest startTime first.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context

class SleepRecordRepository(context: Context) {

    private val dbHelper = DatabaseHelper(context)

    /**
     * record.id is ignored. The result is the new row id from SQLiteDatabase.insert, or -1 if the
     * insert fails.
     */
    fun insertRecord(record: SleepRecord): Long {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("userId", record.userId)
            put("startTime", record.startTime)
            put("endTime", record.endTime)
            put("snoreCount", record.snoreCount)
            put("totalDuration", record.totalDuration)
            put("avgIntensity", record.avgIntensity)
            put("createdAt", record.createdAt)
        }
        return db.insert("sleep_records", null, values)
    }

    /**
     * Only endTime, snoreCount, totalDuration and avgIntensity change; userId, startTime and
     * createdAt keep their stored values. The row is matched by record.id, so a record still
     * holding id 0 updates nothing.
     */
    fun updateRecord(record: SleepRecord): Int {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("endTime", record.endTime)
            put("snoreCount", record.snoreCount)
            put("totalDuration", record.totalDuration)
            put("avgIntensity", record.avgIntensity)
        }
        return db.update(
            "sleep_records",
            values,
            "id = ?",
            arrayOf(record.id.toString())
        )
    }

    fun getRecordsByUserId(userId: String): List<SleepRecord> {
        val db = dbHelper.readableDatabase
        val records = mutableListOf<SleepRecord>()
        
        // startTime DESC puts the latest session first, and a user with no rows gets an empty
        // list.
        val cursor = db.query(
            "sleep_records",
            null,
            "userId = ?",
            arrayOf(userId),
            null,
            null,
            "startTime DESC"
        )

        // use closes the cursor even if mapping a row throws, for example when
        // getColumnIndexOrThrow finds a column missing.
        cursor.use {
            while (it.moveToNext()) {
                // Column indexes are looked up again for every row, and each column must exist or
                // the call throws.
                val id = it.getLong(it.getColumnIndexOrThrow("id"))
                val userIdValue = it.getString(it.getColumnIndexOrThrow("userId"))
                val startTime = it.getLong(it.getColumnIndexOrThrow("startTime"))
                val endTime = it.getLong(it.getColumnIndexOrThrow("endTime"))
                val snoreCount = it.getInt(it.getColumnIndexOrThrow("snoreCount"))
                val totalDuration = it.getLong(it.getColumnIndexOrThrow("totalDuration"))
                val avgIntensity = it.getFloat(it.getColumnIndexOrThrow("avgIntensity"))
                val createdAt = it.getLong(it.getColumnIndexOrThrow("createdAt"))

                // All stored fields, including id and createdAt, are copied back, so a returned
                // record can be passed straight to updateRecord.
                records.add(
                    SleepRecord(
                        id = id,
                        userId = userIdValue,
                        startTime = startTime,
                        endTime = endTime,
                        snoreCount = snoreCount,
                        totalDuration = totalDuration,
                        avgIntensity = avgIntensity,
                        createdAt = createdAt
                    )
                )
            }
        }

        return records
    }
}
