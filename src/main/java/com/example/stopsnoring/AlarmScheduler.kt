/*
 * Books and cancels the pair of exact wake-up alarms that start and stop snore monitoring for an
 * Alarm. Each is delivered to AlarmReceiver as a broadcast carrying the alarm id and an action of
 * start or end. scheduleAlarm clears any existing pair and books both, and afterwards
 * AlarmReceiver calls scheduleNextAlarm on each firing, because these alarms fire once. Each id
 * owns two request codes, one per action, so the start and end PendingIntents never replace each
 * other and cancelAlarm can rebuild and find both.
 */
package com.example.stopsnoring

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.stopsnoring.data.Alarm
import java.util.Calendar

class AlarmScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val TAG = "AlarmScheduler"

    /**
     * Cancels any pending pair for this id before booking both times afresh.
     */
    fun scheduleAlarm(alarm: Alarm) {
        Log.d(TAG, "Scheduling alarm: ${alarm.id}, start=${alarm.startHour}:${alarm.startMinute}, end=${alarm.endHour}:${alarm.endMinute}")

        cancelAlarm(alarm.id)

        scheduleStartAlarm(alarm)
        scheduleEndAlarm(alarm)
    }

    private fun scheduleStartAlarm(alarm: Alarm) {
        val now = System.currentTimeMillis()
        val startCalendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, alarm.startHour)
            set(Calendar.MINUTE, alarm.startMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // A start time at or before now moves to tomorrow. With start 22:00 and now 22:30, the
        // alarm is set for 22:00 the next day.
        if (startCalendar.timeInMillis <= now) {
            startCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        val startIntent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("alarmId", alarm.id)
            putExtra("action", "start")
        }

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and refreshes its extras
        // when it already exists.
        val startPendingIntent = PendingIntent.getBroadcast(
            context,
            getStartRequestCode(alarm.id),
            startIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock time even when the
        // device is idle, but only once. That is why AlarmReceiver books the next alarm each time.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            startCalendar.timeInMillis,
            startPendingIntent
        )

        Log.d(TAG, "Start alarm scheduled for ${startCalendar.time}")
    }

    private fun scheduleEndAlarm(alarm: Alarm) {
        val now = System.currentTimeMillis()
        
        val endCalendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, alarm.endHour)
            set(Calendar.MINUTE, alarm.endMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val startCalendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, alarm.startHour)
            set(Calendar.MINUTE, alarm.startMinute)
        }

        // An end at or before the start means the window crosses midnight, so the end moves to the
        // next day. Start 22:00 with end 06:00 gives 06:00 tomorrow.
        if (endCalendar.timeInMillis <= startCalendar.timeInMillis) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        
        // A same-day window that is already over also moves a day. Start 08:00 and end 10:00 at
        // 11:00 gives 10:00 tomorrow.
        if (endCalendar.timeInMillis <= now) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        val endIntent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("alarmId", alarm.id)
            putExtra("action", "end")
        }

        val endPendingIntent = PendingIntent.getBroadcast(
            context,
            getEndRequestCode(alarm.id),
            endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            endCalendar.timeInMillis,
            endPendingIntent
        )

        Log.d(TAG, "End alarm scheduled for ${endCalendar.time}")
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an id with nothing
     * booked is skipped. When one exists, both the AlarmManager entry and the PendingIntent itself
     * are cancelled. PendingIntent matching ignores extras, so the request code is what selects
     * the start or end entry.
     */
    fun cancelAlarm(alarmId: Long) {
        Log.d(TAG, "Canceling alarm: $alarmId")
        
        val startIntent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("alarmId", alarmId)
            putExtra("action", "start")
        }
        val startPendingIntent = PendingIntent.getBroadcast(
            context,
            getStartRequestCode(alarmId),
            startIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        startPendingIntent?.let {
            alarmManager.cancel(it)
            it.cancel()
        }

        val endIntent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("alarmId", alarmId)
            putExtra("action", "end")
        }
        val endPendingIntent = PendingIntent.getBroadcast(
            context,
            getEndRequestCode(alarmId),
            endIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        endPendingIntent?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
        
        Log.d(TAG, "Alarm canceled: $alarmId")
    }

    /**
     * Books only one side, start when isStart is true and end otherwise, and leaves the other
     * side's pending alarm as it is. It uses the same day-shift rules and request codes as the
     * initial scheduling, so it replaces whatever was pending for that side.
     */
    fun scheduleNextAlarm(alarm: Alarm, isStart: Boolean) {
        Log.d(TAG, "Scheduling next alarm: ${alarm.id}, isStart=$isStart")
        
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            if (isStart) {
                set(Calendar.HOUR_OF_DAY, alarm.startHour)
                set(Calendar.MINUTE, alarm.startMinute)
            } else {
                set(Calendar.HOUR_OF_DAY, alarm.endHour)
                set(Calendar.MINUTE, alarm.endMinute)
            }
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        if (isStart) {
            // Schedule next start alarm
            if (calendar.timeInMillis <= now) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra("alarmId", alarm.id)
                putExtra("action", "start")
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                getStartRequestCode(alarm.id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
            Log.d(TAG, "Next start alarm scheduled for ${calendar.time}")
        } else {
            // Schedule next end alarm
            if (calendar.timeInMillis <= Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, alarm.startHour); set(Calendar.MINUTE, alarm.startMinute) }.timeInMillis) {
                // Reached when the end is at or before the start, which is the overnight case.
                // Called from a start firing at 22:00 with end 06:00, the end lands on 06:00 the
                // next morning.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            
            if (calendar.timeInMillis <= now) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra("alarmId", alarm.id)
                putExtra("action", "end")
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                getEndRequestCode(alarm.id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
            Log.d(TAG, "Next end alarm scheduled for ${calendar.time}")
        }
    }

    /**
     * Id 5 uses 10 for start and 11 for end, so even codes are starts and odd codes are ends. The
     * Long result is converted to Int.
     */
    private fun getStartRequestCode(alarmId: Long): Int {
        return (alarmId * 2).toInt()
    }

    private fun getEndRequestCode(alarmId: Long): Int {
        return (alarmId * 2 + 1).toInt()
    }
}
