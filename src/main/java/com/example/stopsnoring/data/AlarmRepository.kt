/*
 * Saves, reads, changes and deletes rows in the alarms table, mapping each Alarm field to a
 * column. Booleans are stored as 1 or 0 and read back as true only for 1. Reads return just a
 * user's enabled alarms, so a disabled alarm stays in the table but drops out of the list. Each
 * write reports success as a Boolean.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class AlarmRepository(context: Context) {
    private val dbHelper = DatabaseHelper(context)

    fun addAlarm(alarm: Alarm): Boolean {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        val values = ContentValues().apply {
            // id is left out, so the database assigns it.
            put("userId", alarm.userId)
            put("startHour", alarm.startHour)
            put("startMinute", alarm.startMinute)
            put("endHour", alarm.endHour)
            put("endMinute", alarm.endMinute)
            put("startDate", alarm.startDate)
            put("endDate", alarm.endDate)
            put("repeatType", alarm.repeatType)
            // Stored as 1 or 0; getAlarmsByUserId reads back true only for 1.
            put("skipHolidays", if (alarm.skipHolidays) 1 else 0)
            put("enabled", if (alarm.enabled) 1 else 0)
            put("createdAt", alarm.createdAt)
        }
        val id = db.insert("alarms", null, values)
        // insert returns -1 on failure, so any other row id counts as success.
        return id != -1L
    }

    fun getAlarmsByUserId(userId: String): List<Alarm> {
        val db: SQLiteDatabase = dbHelper.readableDatabase
        // A null column list fetches every column. The filter keeps only this user's enabled rows,
        // newest createdAt first.
        val cursor: Cursor = db.query(
            "alarms",
            null,
            "userId = ? AND enabled = 1",
            arrayOf(userId),
            null,
            null,
            "createdAt DESC"
        )

        val alarms = mutableListOf<Alarm>()
        // use closes the cursor even if a column lookup throws.
        cursor.use {
            while (it.moveToNext()) {
                alarms.add(
                    Alarm(
                        id = it.getLong(it.getColumnIndexOrThrow("id")),
                        userId = it.getString(it.getColumnIndexOrThrow("userId")),
                        startHour = it.getInt(it.getColumnIndexOrThrow("startHour")),
                        startMinute = it.getInt(it.getColumnIndexOrThrow("startMinute")),
                        endHour = it.getInt(it.getColumnIndexOrThrow("endHour")),
                        endMinute = it.getInt(it.getColumnIndexOrThrow("endMinute")),
                        startDate = it.getLong(it.getColumnIndexOrThrow("startDate")),
                        endDate = it.getLong(it.getColumnIndexOrThrow("endDate")),
                        repeatType = it.getString(it.getColumnIndexOrThrow("repeatType")),
                        skipHolidays = it.getInt(it.getColumnIndexOrThrow("skipHolidays")) == 1,
                        enabled = it.getInt(it.getColumnIndexOrThrow("enabled")) == 1,
                        createdAt = it.getLong(it.getColumnIndexOrThrow("createdAt"))
                    )
                )
            }
        }
        return alarms
    }

    fun updateAlarm(alarm: Alarm): Boolean {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        val values = ContentValues().apply {
            // userId and createdAt are not written, so an update never moves an alarm to another
            // user or resets its creation time.
            put("startHour", alarm.startHour)
            put("startMinute", alarm.startMinute)
            put("endHour", alarm.endHour)
            put("endMinute", alarm.endMinute)
            put("startDate", alarm.startDate)
            put("endDate", alarm.endDate)
            put("repeatType", alarm.repeatType)
            put("skipHolidays", if (alarm.skipHolidays) 1 else 0)
            put("enabled", if (alarm.enabled) 1 else 0)
        }
        // Rows are matched by id, so an Alarm still at the default id 0 changes nothing unless a
        // row has id 0.
        val rows = db.update(
            "alarms",
            values,
            "id = ?",
            arrayOf(alarm.id.toString())
        )
        return rows > 0
    }

    fun deleteAlarm(id: Long): Boolean {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        // Removes the row whether it is enabled or not, and returns false when no row had this id.
        val rows = db.delete("alarms", "id = ?", arrayOf(id.toString()))
        return rows > 0
    }
}
