/*
 * Keeps a local copy of one year's holidays and answers per-day workday questions from it.
 * fetchHolidays downloads the list on a background thread and replaces that year's rows, storing
 * each date as the device-local midnight from parseDate. isHoliday normalizes a time to local
 * midnight the same way and looks for an exact match. isWorkday adds a weekend check in front of
 * that lookup.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONObject

class HolidayService(private val context: Context) {
    private val dbHelper = DatabaseHelper(context)

    /**
     * Returns at once and gives no callback. Any failure is only logged; a failure before the
     * delete leaves the table unchanged.
     */
    fun fetchHolidays(year: Int = Calendar.getInstance().get(Calendar.YEAR)) {
        Thread {
            try {
                // The stopsnoring.holiday.url system property can override the base address, and
                // the year is appended to the path.
                val url = URL(System.getProperty("stopsnoring.holiday.url", "http://timor.tech") + "/api/holiday/year/$year")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val json = JSONObject(response)
                    val code = json.getInt("code")
                    // Only a code of 0 counts as success. The holiday object maps year-month-day
                    // strings to objects that hold name and type.
                    if (code == 0) {
                        val holidays = json.getJSONObject("holiday")

                        // Removes rows from local midnight of January 1 of this year up to, but
                        // not including, January 1 of the next year, so other years stay and a
                        // refetch adds no duplicates.
                        val db = dbHelper.writableDatabase
                        // Clear the stored holidays of this year only
                        db.delete(DatabaseHelper.TABLE_HOLIDAYS, "date >= ? AND date < ?",
                            arrayOf(parseDate("$year-01-01").toString(), parseDate("${year + 1}-01-01").toString()))

                        holidays.keys().forEach { dateStr ->
                            val holiday = holidays.getJSONObject(dateStr)
                            val timestamp = parseDate(dateStr)
                            // Keys that parseDate rejects give -1 and are skipped.
                            if (timestamp > 0) {
                                val values = ContentValues().apply {
                                    put("date", timestamp)
                                    put("name", holiday.getString("name"))
                                    put("type", holiday.getString("type"))
                                    put("createdAt", System.currentTimeMillis())
                                }
                                db.insert(DatabaseHelper.TABLE_HOLIDAYS, null, values)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("HolidayService", "Error fetching holidays", e)
            }
        }.start()
    }

    private fun parseDate(dateStr: String): Long {
        try {
            val parts = dateStr.split("-")
            if (parts.size == 3) {
                val calendar = Calendar.getInstance()
                // Calendar months are zero-based, so month 3 becomes 2 here; the time is
                // 00:00:00.000 in the default time zone.
                calendar.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt(), 0, 0, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                return calendar.timeInMillis
            }
        } catch (e: Exception) {
            Log.e("HolidayService", "Error parsing date: $dateStr", e)
        }
        return -1
    }

    fun isHoliday(date: Long): Boolean {
        val db = dbHelper.readableDatabase
        val calendar = Calendar.getInstance().apply {
            timeInMillis = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Must equal parseDate's local midnight exactly because the query compares by equality;
        // both use the default time zone at call time.
        val dayStart = calendar.timeInMillis

        val cursor = db.query(
            DatabaseHelper.TABLE_HOLIDAYS,
            arrayOf("id"),
            "date = ?",
            arrayOf(dayStart.toString()),
            null, null, null
        )

        val result = cursor.moveToFirst()
        cursor.close()
        return result
    }

    fun isWorkday(date: Long): Boolean {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = date
        }
        // Saturday and Sunday return false without a database read; on other days any stored
        // holiday row counts, whatever its type.
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

        // Check if it's a weekend
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            return false
        }

        // Check if it's a holiday
        if (isHoliday(date)) {
            return false
        }

        return true
    }
}
