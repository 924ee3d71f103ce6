/*
 * Lets a signed-in user set one scheduled alarm (a nightly time window, a date range, a repeat
 * mode and whether to skip holidays), store it through AlarmRepository and arm it with
 * AlarmScheduler. onCreate fills the activity's fields from the user's first stored alarm. The
 * pickers and controls then write into those fields, and saveAlarm reads them to build an Alarm.
 * Saving runs through checkVipAndSave: a login check, then the exact-alarm permission check, then
 * a VIP check that falls back to a locally stored expiry when the request fails. pendingSave
 * carries an interrupted save across a trip to system settings so onResume can retry it.
 */
package com.example.stopsnoring.ui

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.AlarmScheduler
import com.example.stopsnoring.R
import com.example.stopsnoring.data.Alarm
import com.example.stopsnoring.data.AlarmRepository
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.HolidayService
import com.example.stopsnoring.data.VipStatus
import java.util.Calendar

class ScheduleActivity : AppCompatActivity() {
    private lateinit var apiService: ApiService
    /**
     * Defaults give a 22:00 to 06:00 window, which crosses midnight. Nothing in this class
     * compares the start time with the end time.
     */
    private var startHour = 22
    private var startMinute = 0
    private var endHour = 6
    private var endMinute = 0
    private var startDate: Long = System.currentTimeMillis()
    /**
     * The default end date is seven days ahead: 7*24*60*60 = 604800 as Int, and times 1000L gives
     * 604,800,000 ms as Long.
     */
    private var endDate: Long = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L
    /**
     * The radio group only yields "daily" or "workday". A loaded alarm can bring in whatever
     * string was stored.
     */
    private var repeatType: String = "daily"
    private var skipHolidays: Boolean = false
    /**
     * 0 means no stored alarm. saveAlarm inserts when it is 0 and updates when it is positive, and
     * deleteAlarm refuses any value of 0 or below.
     */
    private var currentAlarmId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)

        // Back button
        findViewById<Button>(R.id.backButton)?.setOnClickListener { finish() }

        // Must be assigned before the save button can be clicked, since checkVipAndSave uses this
        // lateinit property.
        apiService = ApiService()

        val startDateButton = findViewById<Button>(R.id.startDateButton)
        val endDateButton = findViewById<Button>(R.id.endDateButton)
        val startTimeButton = findViewById<Button>(R.id.startTimeButton)
        val endTimeButton = findViewById<Button>(R.id.endTimeButton)
        val repeatRadioGroup = findViewById<RadioGroup>(R.id.repeatRadioGroup)
        val skipHolidaysCheckBox = findViewById<CheckBox>(R.id.skipHolidaysCheckBox)
        val saveButton = findViewById<Button>(R.id.saveButton)
        val deleteButton = findViewById<Button>(R.id.deleteButton)

        // 加载已有定时设置
        loadExistingAlarm()

        // 更新显示
        startDateButton.text = formatDate(startDate)
        // Labels are set after loadExistingAlarm, so they show the stored values instead of the
        // defaults.
        endDateButton.text = formatDate(endDate)
        startTimeButton.text = formatTime(startHour, startMinute)
        endTimeButton.text = formatTime(endHour, endMinute)

        // Each picker callback updates both the field and the button label. Start and end are only
        // compared later, in saveAlarm.
        startDateButton.setOnClickListener {
            showDatePicker { date ->
                startDate = date
                startDateButton.text = formatDate(date)
            }
        }

        endDateButton.setOnClickListener {
            showDatePicker { date ->
                endDate = date
                endDateButton.text = formatDate(date)
            }
        }

        startTimeButton.setOnClickListener {
            showTimePicker { hour, minute ->
                startHour = hour
                startMinute = minute
                startTimeButton.text = formatTime(hour, minute)
            }
        }

        endTimeButton.setOnClickListener {
            showTimePicker { hour, minute ->
                endHour = hour
                endMinute = minute
                endTimeButton.text = formatTime(hour, minute)
            }
        }

        // Listeners are registered after loadExistingAlarm, so its check() and isChecked calls do
        // not fire them. Any unknown id falls back to "daily".
        repeatRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            repeatType = when (checkedId) {
                R.id.dailyRadio -> "daily"
                R.id.workdayRadio -> "workday"
                else -> "daily"
            }
        }

        skipHolidaysCheckBox.setOnCheckedChangeListener { _, isChecked ->
            skipHolidays = isChecked
        }

        saveButton.setOnClickListener {
            checkVipAndSave()
        }

        deleteButton.setOnClickListener {
            deleteAlarm()
        }

        // 预加载节假日数据
        val holidayService = HolidayService(this)
        // The result is not read anywhere in this activity.
        holidayService.fetchHolidays()
    }

    override fun onResume() {
        super.onResume()
        // 用户从设置页返回时，检查权限并重试保存
        if (pendingSave && canScheduleExactAlarms()) {
            pendingSave = false
            saveAlarm()
        }
    }

    private fun loadExistingAlarm() {
        val prefs = getSharedPreferences("StopSnoring", MODE_PRIVATE)
        val userId = prefs.getString("userId", "") ?: ""

        // An empty userId means no one is signed in, so loading is skipped and the defaults stay.
        if (userId.isEmpty()) return

        val repository = AlarmRepository(this)
        val alarms = repository.getAlarmsByUserId(userId)

        if (alarms.isNotEmpty()) {
            // Only the first alarm in the repository's list is edited, and its id makes later
            // saves take the update path.
            val alarm = alarms.first()
            currentAlarmId = alarm.id
            startHour = alarm.startHour
            startMinute = alarm.startMinute
            endHour = alarm.endHour
            endMinute = alarm.endMinute
            startDate = alarm.startDate
            endDate = alarm.endDate
            repeatType = alarm.repeatType
            skipHolidays = alarm.skipHolidays

            val repeatRadioGroup = findViewById<RadioGroup>(R.id.repeatRadioGroup)
            val skipHolidaysCheckBox = findViewById<CheckBox>(R.id.skipHolidaysCheckBox)

            // A repeatType other than these two leaves the radio group in its layout state.
            when (repeatType) {
                "daily" -> repeatRadioGroup.check(R.id.dailyRadio)
                "workday" -> repeatRadioGroup.check(R.id.workdayRadio)
            }

            skipHolidaysCheckBox.isChecked = skipHolidays
        }
    }

    /**
     * Gates saving behind three checks in order: a user id, the exact-alarm permission, then VIP
     * status. Each failed check returns early without saving.
     */
    private fun checkVipAndSave() {
        val prefs = getSharedPreferences("StopSnoring", MODE_PRIVATE)
        val userId = prefs.getString("userId", "") ?: ""

        if (userId.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // 检查精确闹钟权限（Android 12+）
        if (!canScheduleExactAlarms()) {
            requestExactAlarmPermission()
            return
        }

        // 检查VIP状态
        apiService.checkVipStatus(userId, object : ApiService.ApiCallback<VipStatus> {
            override fun onSuccess(result: VipStatus) {
                // saveAlarm shows toasts and finishes the activity, and the dialog needs the main
                // thread, so both outcomes are posted with runOnUiThread.
                runOnUiThread {
                    // Both conditions must hold: the flag is set and the expiry in ms is later
                    // than now.
                    if (result.isVip && result.vipExpireDate > System.currentTimeMillis()) {
                        saveAlarm()
                    } else {
                        showVipRequiredDialog()
                    }
                }
            }

            override fun onError(error: String) {
                // 请求失败时，检查本地VIP状态
                runOnUiThread {
                    // A missing key reads as 0, which counts as expired and leads to the VIP
                    // dialog.
                    val vipExpire = getSharedPreferences("StopSnoring", MODE_PRIVATE)
                        .getLong("vipExpireDate", 0)
                    if (vipExpire > System.currentTimeMillis()) {
                        saveAlarm()
                    } else {
                        showVipRequiredDialog()
                    }
                }
            }
        })
    }

    private fun showVipRequiredDialog() {
        AlertDialog.Builder(this)
            .setTitle("VIP会员专属功能")
            .setMessage("定时启动功能需要VIP会员，是否立即开通？")
            .setPositiveButton("开通VIP") { _, _ ->
                startActivity(Intent(this, PaymentActivity::class.java))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun canScheduleExactAlarms(): Boolean {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Below Android 12 (API level S), exact alarms need no runtime grant here, so the result
        // is true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    private fun requestExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                // The flag is set before the dialog appears, so returning from settings lets
                // onResume retry the save. The negative button clears it.
                pendingSave = true
                AlertDialog.Builder(this)
                    .setTitle("需要精确闹钟权限")
                    .setMessage("定时启动功能需要精确闹钟权限才能正常工作，请在设置中开启。")
                    .setPositiveButton("去设置") { _, _ ->
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        startActivity(intent)
                    }
                    .setNegativeButton("取消") { _, _ ->
                        pendingSave = false
                    }
                    .show()
                return
            }
        }
        // Reached below API S, or when the permission is already granted.
        saveAlarm()
    }

    /**
     * Declared after its uses, which Kotlin allows. It is initialized at construction, before any
     * of these methods run.
     */
    private var pendingSave = false

    private fun showDatePicker(onDateSelected: (Long) -> Unit) {
        val calendar = Calendar.getInstance()
        // The dialog opens at today, not at the currently selected date.
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, month, day ->
                val selectedCalendar = Calendar.getInstance()
                // The month is zero-based, as Calendar expects. The time is cleared to local
                // midnight, so start and end dates compare as whole days: picking the same day for
                // both gives equal values and passes the check in saveAlarm.
                selectedCalendar.set(year, month, day, 0, 0, 0)
                selectedCalendar.set(Calendar.MILLISECOND, 0)
                onDateSelected(selectedCalendar.timeInMillis)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    private fun showTimePicker(onTimeSelected: (Int, Int) -> Unit) {
        val calendar = Calendar.getInstance()
        // true selects the 24-hour picker. It opens at the current time, not at the stored hour.
        val timePickerDialog = TimePickerDialog(
            this,
            { _, hour, minute ->
                onTimeSelected(hour, minute)
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true
        )
        timePickerDialog.show()
    }

    private fun formatDate(timestamp: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        // MONTH is zero-based, so +1 is needed: index 2 prints "03". The day is zero-padded to two
        // digits.
        return "${calendar.get(Calendar.YEAR)}-${String.format("%02d", calendar.get(Calendar.MONTH) + 1)}-${String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))}"
    }

    private fun formatTime(hour: Int, minute: Int): String {
        // For example, (6, 5) becomes "06:05".
        return "${String.format("%02d", hour)}:${String.format("%02d", minute)}"
    }

    private fun saveAlarm() {
        val prefs = getSharedPreferences("StopSnoring", MODE_PRIVATE)
        val userId = prefs.getString("userId", "") ?: ""

        if (userId.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // 验证日期
        if (startDate > endDate) {
            Toast.makeText(this, "开始日期不能大于结束日期", Toast.LENGTH_SHORT).show()
            return
        }

        val repository = AlarmRepository(this)
        val alarm = Alarm(
            id = currentAlarmId,
            userId = userId,
            startHour = startHour,
            startMinute = startMinute,
            endHour = endHour,
            endMinute = endMinute,
            startDate = startDate,
            endDate = endDate,
            repeatType = repeatType,
            skipHolidays = skipHolidays
        )

        // A positive id means the alarm was loaded, so the row is updated and the scheduled task
        // is re-armed under the same id.
        if (currentAlarmId > 0) {
            // 更新现有定时
            repository.updateAlarm(alarm)
            // 先取消旧定时任务
            val oldScheduler = AlarmScheduler(this)
            // The cancel runs before the schedule, and both use currentAlarmId.
            oldScheduler.cancelAlarm(currentAlarmId)
            // 再安排新定时任务
            val newScheduler = AlarmScheduler(this)
            newScheduler.scheduleAlarm(alarm)
            Toast.makeText(this, "定时设置已更新", Toast.LENGTH_SHORT).show()
        } else {
            // 创建新定时
            if (repository.addAlarm(alarm)) {
                // 获取新创建的ID
                val newId = getLastInsertId()
                // The alarm was built with id 0, so a copy carrying the id read back from the
                // repository is what gets scheduled.
                val scheduler = AlarmScheduler(this)
                scheduler.scheduleAlarm(alarm.copy(id = newId))
                Toast.makeText(this, "定时设置成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show()
                // Returning here skips finish, so the user stays on the screen after a failed
                // insert.
                return
            }
        }

        finish()
    }

    /**
     * Reads the user's alarms again and takes the first one's id, or 1 when the list is empty.
     */
    private fun getLastInsertId(): Long {
        val prefs = getSharedPreferences("StopSnoring", MODE_PRIVATE)
        val userId = prefs.getString("userId", "") ?: ""
        val repository = AlarmRepository(this)
        val alarms = repository.getAlarmsByUserId(userId)
        return alarms.firstOrNull()?.id ?: 1L
    }

    private fun deleteAlarm() {
        // With no loaded alarm there is nothing to delete, so the screen just closes.
        if (currentAlarmId <= 0) {
            Toast.makeText(this, "没有定时需要删除", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除这个定时吗？同时会停止正在运行的打鼾监测服务。")
            .setPositiveButton("删除") { _, _ ->
                // 取消定时任务
                val scheduler = AlarmScheduler(this)
                // Confirmed deletion runs in order: cancel the scheduled task, stop the monitoring
                // service, then remove the stored record.
                scheduler.cancelAlarm(currentAlarmId)

                // 停止 SnoreMonitoringService
                stopMonitoringService()

                // 删除定时记录
                val repository = AlarmRepository(this)
                repository.deleteAlarm(currentAlarmId)

                Toast.makeText(this, "定时已删除", Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun stopMonitoringService() {
        try {
            // The service class is resolved by name at runtime. Any exception from the lookup or
            // from startService is caught and logged, so deletion in deleteAlarm still goes ahead.
            val serviceIntent = Intent(this, Class.forName("com.example.stopsnoring.SnoreMonitoringService"))
            serviceIntent.putExtra("command", "stop")
            startService(serviceIntent)
            Log.d("ScheduleActivity", "Stop service intent sent")
        } catch (e: Exception) {
            Log.e("ScheduleActivity", "Failed to stop service", e)
        }
    }
}
