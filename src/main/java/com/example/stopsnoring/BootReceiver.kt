/*
 * Re-registers alarms after the device finishes booting, reacting only to the boot-completed
 * broadcast. It reads the stored user id, loads that user's alarms and schedules those whose date
 * range contains the current time.
 */
package com.example.stopsnoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.example.stopsnoring.data.AlarmRepository

/**
 * 开机启动接收器
 * 用于在设备重启后重新注册闹铃
 */
class BootReceiver : BroadcastReceiver() {

    private val TAG = "BootReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {
        // Other actions and a null context are ignored.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED && context != null) {
            Log.d(TAG, "Boot completed, rescheduling alarms")
            // 重新注册所有生效中的闹铃
            rescheduleAlarms(context)
        }
    }

    private fun rescheduleAlarms(context: Context) {
        // 获取当前用户ID
        val prefs = context.getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        val userId = prefs.getString("userId", "") ?: ""
        // Without a saved user id there is no alarm list to look up, so nothing is scheduled.
        if (userId.isEmpty()) return

        // 获取所有闹铃
        val alarmRepo = AlarmRepository(context)
        val alarms = alarmRepo.getAlarmsByUserId(userId)

        val scheduler = AlarmScheduler(context)

        // 重新注册所有生效中的闹铃
        for (alarm in alarms) {
            val now = System.currentTimeMillis()
            // Both bounds are inclusive, so an alarm whose endDate equals the current millisecond
            // is still scheduled. Alarms outside the range are skipped.
            if (now >= alarm.startDate && now <= alarm.endDate) {
                Log.d(TAG, "Rescheduling alarm: ${alarm.id}")
                scheduler.scheduleAlarm(alarm)
            }
        }
    }
}
