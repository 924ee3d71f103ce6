/*
 * Handles each firing of an alarm booked by AlarmScheduler. It finds the stored alarm by the id in
 * the intent, checks the date range and the workday or holiday rules, then starts or stops
 * SnoreMonitoringService. The scheduler's alarms fire only once, so this receiver keeps the chain
 * going by booking the next alarm. It does this on every path except an invalid id, an alarm not
 * found, or a time after the date range.
 */
package com.example.stopsnoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.stopsnoring.data.AlarmRepository
import com.example.stopsnoring.data.HolidayService

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmId = intent.getLongExtra("alarmId", -1)
        val action = intent.getStringExtra("action") ?: "unknown"

        Log.d("AlarmReceiver", "=== Alarm Received ===")
        Log.d("AlarmReceiver", "alarmId: $alarmId, action: $action")
        Log.d("AlarmReceiver", "Intent action: ${intent.action}")

        if (alarmId == -1L) {
            Log.e("AlarmReceiver", "Invalid alarmId, ignoring")
            return
        }

        val alarmRepository = AlarmRepository(context)
        val holidayService = HolidayService(context)
        val alarmScheduler = AlarmScheduler(context)

        // Alarms are loaded for the user id kept in the StopSnoring preferences. With no stored id
        // it searches with an empty string, and an id not in the returned list ends the handling.
        val prefs = context.getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        val userId = prefs.getString("userId", "")
        val alarms = alarmRepository.getAlarmsByUserId(userId ?: "")
        val alarm = alarms.find { it.id == alarmId }

        if (alarm == null) {
            Log.w("AlarmReceiver", "Alarm not found for id: $alarmId, available alarms: ${alarms.map { it.id }}")
            Log.d("AlarmReceiver", "=== Alarm Received End ===")
            return
        }

        Log.d("AlarmReceiver", "Alarm found: start=${alarm.startHour}:${alarm.startMinute}, end=${alarm.endHour}:${alarm.endMinute}, repeat=${alarm.repeatType}")

        val now = System.currentTimeMillis()
        Log.d("AlarmReceiver", "Current time: ${java.util.Date(now)}")

        // Before startDate the same kind of alarm is booked again. After endDate nothing is
        // rescheduled, so the start/end chain for this alarm stops here.
        if (now < alarm.startDate || now > alarm.endDate) {
            Log.d("AlarmReceiver", "Current time is outside alarm date range (startDate=${java.util.Date(alarm.startDate)}, endDate=${java.util.Date(alarm.endDate)})")
            if (now < alarm.startDate) alarmScheduler.scheduleNextAlarm(alarm, action == "start")
            return
        }

        // On a skipped day a start firing books the next start. An end firing always stops the
        // session its start began, even when that end falls on a day off.
        if (action == "start" && alarm.repeatType == "workday" && !holidayService.isWorkday(now)) {
            Log.d("AlarmReceiver", "Today is not a workday, rescheduling")
            alarmScheduler.scheduleNextAlarm(alarm, action == "start")
            return
        }

        if (action == "start" && alarm.repeatType == "daily" && alarm.skipHolidays && holidayService.isHoliday(now)) {
            Log.d("AlarmReceiver", "Today is a holiday, skipping")
            alarmScheduler.scheduleNextAlarm(alarm, action == "start")
            return
        }

        // Each firing books the opposite kind, so start and end alternate. For example, a start at
        // 22:00 on a 22:00–06:00 alarm books the end for 06:00 the next morning.
        if (action == "start") {
            Log.d("AlarmReceiver", ">>> Starting monitoring service")
            val serviceIntent = Intent(context, SnoreMonitoringService::class.java)
            serviceIntent.putExtra("command", "start")
            context.startForegroundService(serviceIntent)

            Log.d("AlarmReceiver", "Scheduling next end alarm")
            alarmScheduler.scheduleNextAlarm(alarm, false)
        } else if (action == "end") {
            Log.d("AlarmReceiver", ">>> Stopping monitoring service")
            val serviceIntent = Intent(context, SnoreMonitoringService::class.java)
            serviceIntent.putExtra("command", "stop")
            context.startForegroundService(serviceIntent)

            Log.d("AlarmReceiver", "Scheduling next start alarm")
            alarmScheduler.scheduleNextAlarm(alarm, true)
        }
        Log.d("AlarmReceiver", "=== Alarm Received End ===")
    }
}
