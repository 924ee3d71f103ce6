/*
 * Main screen that records from the microphone, shows each buffer's RMS on a waveform, passes the
 * buffer to a snore detector, and answers each detection with vibration and a whistle. Each
 * session is stored as one sleep record, and every snore event is stored as a separate row linked
 * to it. The screen also tracks a separate monitoring service: it polls whether the service runs,
 * lets the user stop it, and counts down to the end of the first saved alarm window. When that
 * countdown ends, it stops either the manual session or the service. Session state (isMonitoring,
 * the record id and the snore accumulators) is shared between startMonitoring, the detector
 * callbacks and stopMonitoring, which writes the totals back.
 */
package com.example.stopsnoring

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.stopsnoring.data.AlarmRepository
import com.example.stopsnoring.data.SleepRecord
import com.example.stopsnoring.data.SleepRecordRepository
import com.example.stopsnoring.data.SleepStatisticsRepository
import com.example.stopsnoring.data.SnoreEvent
import com.example.stopsnoring.data.SnoreEventRepository
import com.example.stopsnoring.ui.LoginActivity
import com.example.stopsnoring.ui.PaymentActivity
import com.example.stopsnoring.ui.ScheduleActivity
import com.example.stopsnoring.ui.SleepRecordActivity
import com.example.stopsnoring.ui.StatisticsActivity
import java.util.Calendar
import kotlin.math.sqrt

class MainActivity : AppCompatActivity() {
    private val TAG = "MainActivity"
    private lateinit var statusTextView: TextView
    private lateinit var scheduleStatusTextView: TextView
    private lateinit var countdownTextView: TextView
    private lateinit var startStopButton: Button
    private lateinit var pauseButton: Button
    private lateinit var settingsButton: Button
    private lateinit var scheduleButton: Button
    private lateinit var recordButton: Button
    private lateinit var statisticsButton: Button
    private lateinit var vipButton: Button
    private lateinit var waveformView: WaveformView

    /**
     * Countdown state is kept on the main looper. countdownEndTimeMillis is set by
     * checkAndStartServiceCountdown before startCountdown runs and is read on every one-second
     * tick. isCountdownActive lets a pending tick end itself without removing its callback.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    private var countdownEndTimeMillis: Long = 0
    private var isCountdownActive: Boolean = false

    /**
     * Collaborators are created in onCreate before any click listener, receiver callback or
     * lifecycle refresh can reach them.
     */
    private lateinit var audioRecorder: AudioRecorder
    private lateinit var snoreDetector: SnoreDetector
    private lateinit var vibrationManager: VibrationManager
    private lateinit var audioPlayer: AudioPlayer
    lateinit var apkDownloader: ApkDownloader
    private lateinit var alarmRepository: AlarmRepository
    private lateinit var sleepRecordRepository: SleepRecordRepository
    private lateinit var snoreEventRepository: SnoreEventRepository
    private lateinit var statisticsRepository: SleepStatisticsRepository
    /**
     * isMonitoring covers only the in-activity recording started by the start/stop button; whether
     * the separate service is running is always queried fresh.
     */
    private var isMonitoring = false
    private var monitoringStartTime: Long = 0
    private var currentSleepRecordId: Long = 0
    private var userId: String = ""
    /**
     * These per-session accumulators are reset in startMonitoring after the recorder starts and
     * increased by the snore event listener. stopMonitoring turns them into the record's count,
     * snore duration and average intensity.
     */
    private var snoreCount: Int = 0
    private var totalSnoreDuration: Long = 0
    private var totalIntensity: Float = 0f
    private var intensityCount: Int = 0
    /**
     * isReceiverRegistered guards onDestroy, so the receiver is unregistered at most once.
     */
    private var serviceStatusReceiver: BroadcastReceiver? = null
    private var isReceiverRegistered = false

    companion object {
        /**
         * The two request codes let onRequestPermissionsResult tell a start-button microphone
         * request apart from the bulk request made at launch.
         */
        private const val REQUEST_RECORD_AUDIO_PERMISSION = 200
        private const val REQUEST_ALL_PERMISSIONS = 201
        /**
         * This action is matched by the not-exported receiver registered in onCreate, so only
         * broadcasts from this app reach it.
         */
        const val ACTION_SERVICE_STATUS_CHANGED = "com.example.stopsnoring.SERVICE_STATUS_CHANGED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // When a status broadcast arrives, both the pause button and the countdown are refreshed,
        // so the screen follows the service without polling.
        serviceStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d(TAG, "Service status changed broadcast received")
                updateServiceButtonState()
                checkAndStartServiceCountdown()
            }
        }
        // The receiver is registered before the login check below. If onCreate returns early,
        // onDestroy still unregisters it because isReceiverRegistered is already true.
        registerReceiver(serviceStatusReceiver, IntentFilter(ACTION_SERVICE_STATUS_CHANGED), Context.RECEIVER_NOT_EXPORTED)
        isReceiverRegistered = true

        statusTextView = findViewById(R.id.statusTextView)
        scheduleStatusTextView = findViewById(R.id.scheduleStatusTextView)
        countdownTextView = findViewById(R.id.countdownTextView)
        startStopButton = findViewById(R.id.startStopButton)
        pauseButton = findViewById(R.id.pauseButton)
        settingsButton = findViewById(R.id.settingsButton)
        scheduleButton = findViewById(R.id.scheduleButton)
        recordButton = findViewById(R.id.recordButton)
        statisticsButton = findViewById(R.id.statisticsButton)
        vipButton = findViewById(R.id.vipButton)
        waveformView = findViewById(R.id.waveformView)

        // The downloader and the alarm repository are created before the login check because
        // onDestroy and onResume use them even after an early finish.
        apkDownloader = ApkDownloader(this)
        alarmRepository = AlarmRepository(this)
        countdownHandler = Handler(Looper.getMainLooper())
        // The download callbacks may arrive off the main thread, so the toasts are posted through
        // runOnUiThread.
        apkDownloader.setListener(object : ApkDownloader.DownloadListener {
            override fun onDownloadCompleted() {
                Log.d(TAG, "Download completed, checking for install...")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "下载完成，准备安装...", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onDownloadFailed(error: String) {
                Log.e(TAG, "Download failed: $error")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "下载失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })

        audioRecorder = AudioRecorder()
        snoreDetector = SnoreDetector()
        vibrationManager = VibrationManager(this)
        audioPlayer = AudioPlayer(this)
        sleepRecordRepository = SleepRecordRepository(this)
        snoreEventRepository = SnoreEventRepository(this)
        statisticsRepository = SleepStatisticsRepository(this)

        // The same "StopSnoring" preferences file also holds the sensitivity and alert switches
        // read in startMonitoring.
        val sharedPreferences = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        userId = sharedPreferences.getString("userId", "") ?: ""

        // With no stored user id, the login screen opens and this activity finishes. The early
        // return skips every click listener and the permission request.
        if (userId.isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // 初始化 VipManager
        VipManager.initialize(this, userId)
        // 检查本地 VIP 是否过期
        VipManager.checkVipExpired()
        // 检查并同步（根据需要自动触发）
        VipManager.checkAndSyncIfNeeded()

        // Only exceptions thrown while starting the check are caught here; results arrive later
        // through the listener in checkForUpdate.
        try {
            checkForUpdate()
        } catch (e: Exception) {
            Log.e(TAG, "Check update error", e)
        }

        // The start/stop button toggles on isMonitoring. Starting goes through the permission
        // check first, so recording never starts without RECORD_AUDIO.
        startStopButton.setOnClickListener {
            if (isMonitoring) {
                stopMonitoring()
            } else {
                startMonitoringWithPermission()
            }
        }

        // The pause button acts only on the background service, not on in-activity monitoring.
        pauseButton.setOnClickListener {
            stopSnoreMonitoringService()
        }

        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Passing 0, 0 to overridePendingTransition removes the open animation for the schedule
        // screen.
        scheduleButton.setOnClickListener {
            startActivity(Intent(this, ScheduleActivity::class.java))
            overridePendingTransition(0, 0)
        }

        recordButton.setOnClickListener {
            startActivity(Intent(this, SleepRecordActivity::class.java))
        }

        statisticsButton.setOnClickListener {
            startActivity(Intent(this, StatisticsActivity::class.java))
        }

        vipButton.setOnClickListener {
            startActivity(Intent(this, PaymentActivity::class.java))
        }

        // updateUI runs before the permission request, so the button shows "start" even while the
        // dialog is open.
        updateUI()
        requestNecessaryPermissions()
    }

    /**
     * All missing permissions are gathered into one dialog. POST_NOTIFICATIONS is added only on
     * API 33 (TIRAMISU) and above, where it is a runtime permission.
     */
    private fun requestNecessaryPermissions() {
        val permissionsToRequest = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), REQUEST_ALL_PERMISSIONS)
        }
    }

    /**
     * Each return to the foreground, for example after ScheduleActivity, re-reads alarms and
     * service state, since both may have changed while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        updateScheduleStatus()
        updateServiceButtonState()
        checkAndStartServiceCountdown()
    }

    /**
     * The service is matched by fully qualified class name against the running-service list. The
     * deprecated call is kept and its warning suppressed.
     */
    private fun isSnoreMonitoringServiceRunning(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (SnoreMonitoringService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * This writes statusTextView as updateUI does, and whichever runs last wins. A running service
     * takes precedence over manual monitoring here.
     */
    private fun updateServiceButtonState() {
        val isServiceRunning = isSnoreMonitoringServiceRunning()
        pauseButton.isEnabled = isServiceRunning
        pauseButton.text = if (isServiceRunning) "停止服务" else "服务未运行"
        if (isServiceRunning) {
            statusTextView.text = "状态：服务运行中"
        } else if (isMonitoring) {
            statusTextView.text = "状态：监测中"
        } else {
            statusTextView.text = "状态：待机"
        }
    }

    /**
     * The countdown is cancelled first so a pending tick cannot try to stop the service a second
     * time. The stop is sent as a "command" extra through startService.
     */
    private fun stopSnoreMonitoringService() {
        stopCountdown()
        val intent = Intent(this, SnoreMonitoringService::class.java)
        intent.putExtra("command", "stop")
        startService(intent)
        Toast.makeText(this, "正在停止监测服务...", Toast.LENGTH_SHORT).show()
        // The 500 ms delay lets the service stop before the running check repeats; checking at
        // once would likely still report it as running.
        Handler().postDelayed({ updateServiceButtonState() }, 500)
    }

    /**
     * Only the first alarm for the user is shown. An empty list clears the text.
     */
    private fun updateScheduleStatus() {
        val alarms = alarmRepository.getAlarmsByUserId(userId)
        if (alarms.isEmpty()) {
            scheduleStatusTextView.text = ""
            return
        }
        val alarm = alarms.first()
        val now = System.currentTimeMillis()
        val startCal = Calendar.getInstance().apply {
            timeInMillis = alarm.startDate
            set(Calendar.HOUR_OF_DAY, alarm.startHour)
            set(Calendar.MINUTE, alarm.startMinute)
            set(Calendar.SECOND, 0)
        }
        val endCal = Calendar.getInstance().apply {
            timeInMillis = alarm.startDate
            set(Calendar.HOUR_OF_DAY, alarm.endHour)
            set(Calendar.MINUTE, alarm.endMinute)
            set(Calendar.SECOND, 0)
            if (alarm.endHour <= alarm.startHour) {
                add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        val startTimeStr = String.format("%02d:%02d", alarm.startHour, alarm.startMinute)
        val endTimeStr = String.format("%02d:%02d", alarm.endHour, alarm.endMinute)
        val currentTimeStr = String.format("%02d:%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE))
        // Whether the alarm is active depends only on the startDate..endDate range, not on the
        // hour and minute window.
        val isActive = now in alarm.startDate..alarm.endDate
        // Any repeat type other than "daily" or "workday" is labelled the same as "daily".
        val repeatTypeStr = when (alarm.repeatType) {
            "daily" -> "每天"
            "workday" -> "工作日"
            else -> "每天"
        }
        if (isActive) {
            scheduleStatusTextView.text = "定时已启动 | $startTimeStr - $endTimeStr | $repeatTypeStr | 当前时间: $currentTimeStr"
        } else if (now < alarm.startDate) {
            scheduleStatusTextView.text = "定时未开始 | $startTimeStr - $endTimeStr | $repeatTypeStr"
        } else {
            scheduleStatusTextView.text = "定时已过期"
        }
    }

    private fun startMonitoringWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO_PERMISSION)
        } else {
            startMonitoring()
        }
    }

    /**
     * A RECORD_AUDIO grant from the start button goes straight into monitoring. The launch-time
     * bulk request only reports each denied permission with its own toast and starts nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_RECORD_AUDIO_PERMISSION -> {
                // An empty grantResults, which happens when the dialog is interrupted, is treated
                // as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMonitoring()
                } else {
                    Toast.makeText(this, "需要麦克风权限才能进行监测", Toast.LENGTH_SHORT).show()
                }
            }
            REQUEST_ALL_PERMISSIONS -> {
                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            when (permissions[i]) {
                                Manifest.permission.RECORD_AUDIO -> {
                                    Toast.makeText(this, "需要麦克风权限才能进行监测", Toast.LENGTH_LONG).show()
                                }
                                Manifest.permission.POST_NOTIFICATIONS -> {
                                    Toast.makeText(this, "需要通知权限才能显示监测状态", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The threshold is set before recording starts, and counters and the sleep
     * record are created only after the recorder starts successfully. The listeners are attached
     * last, so they see the new record id.
     */
    private fun startMonitoring() {
        Log.d(TAG, "=== Starting Manual Monitoring ===")
        val sharedPreferences = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        val sensitivity = sharedPreferences.getFloat("sensitivity", 0.08f)
        // Sensitivity scales a fixed base; the default 0.08 gives a threshold of 200 × 0.08 = 16.
        val threshold = 200f * sensitivity
        snoreDetector.setThreshold(threshold)

        // If the recorder fails to start, nothing is changed: no counters are reset, no record is
        // inserted and isMonitoring stays false.
        if (!audioRecorder.start()) {
            Log.e(TAG, "Failed to start audio recorder")
            Toast.makeText(this, "无法启动麦克风，请检查权限设置", Toast.LENGTH_SHORT).show()
            return
        }
        isMonitoring = true
        snoreCount = 0
        totalSnoreDuration = 0
        totalIntensity = 0f
        intensityCount = 0
        Log.d(TAG, "Sensitivity: $sensitivity, Threshold: $threshold")
        monitoringStartTime = System.currentTimeMillis()
        // A placeholder record with equal start and end times and zero totals is inserted now, so
        // events can reference its id. stopMonitoring later overwrites it.
        val sleepRecord = SleepRecord(
            userId = userId,
            startTime = monitoringStartTime,
            endTime = monitoringStartTime,
            snoreCount = 0,
            totalDuration = 0,
            avgIntensity = 0f
        )
        currentSleepRecordId = sleepRecordRepository.insertRecord(sleepRecord)
        Log.d(TAG, "Created sleep record with id: $currentSleepRecordId")

        // The countdown check comes after isMonitoring is set, otherwise it would hide the
        // countdown when no service is running.
        checkAndStartServiceCountdown()
        updateUI()

        // Detection callbacks may arrive off the main thread, so all view and alert work is posted
        // to the UI thread.
        snoreDetector.listener = { isSnoring ->
            runOnUiThread {
                waveformView.setDetecting(isSnoring)
                Log.d(TAG, "Snore detected: $isSnoring")
                if (isSnoring) {
                    val prefs = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
                    val vibrationEnabled = prefs.getBoolean("vibrationEnabled", true)
                    val soundEnabled = prefs.getBoolean("soundEnabled", true)
                    if (vibrationEnabled) {
                        Log.d(TAG, "Starting vibration")
                        vibrationManager.startVibration()
                    }
                    if (soundEnabled) {
                        Log.d(TAG, "Playing whistle")
                        audioPlayer.playWhistlePattern()
                    }
                    // After a detection, the detector is paused for 2.5 s while the whistle plays
                    // and then resumed. This keeps the whistle from being treated as another
                    // detection right away.
                    snoreDetector.pause()
                    Handler().postDelayed({
                        snoreDetector.resume()
                        Log.d(TAG, "Snore detection resumed after whistle")
                    }, 2500)
                } else {
                    // A non-snoring result stops any vibration started by an earlier detection.
                    Log.d(TAG, "Stopping vibration")
                    vibrationManager.stopVibration()
                }
            }
        }

        // Each completed snore event updates the session accumulators and is stored against
        // currentSleepRecordId. This runs on the detector's calling thread, not the UI thread.
        snoreDetector.snoreEventListener = { startTime, duration, intensity, waveformData ->
            Log.d(TAG, "=== Snore Event Listener Called ===")
            Log.d(TAG, "StartTime: $startTime, Duration: $duration, Intensity: $intensity")
            Log.d(TAG, "CurrentSleepRecordId: $currentSleepRecordId, UserId: $userId")
            snoreCount++
            totalSnoreDuration += duration
            totalIntensity += intensity
            intensityCount++
            if (userId.isNotEmpty()) {
                // Every event adds 1 to the per-minute statistics at the event's start time.
                // Events are skipped there when no user id is set.
                statisticsRepository.addSnoreMinuteRecord(userId, startTime, 1)
            }
            val event = SnoreEvent(
                userId = userId,
                sleepRecordId = currentSleepRecordId,
                startTime = startTime,
                duration = duration,
                intensity = intensity,
                waveformData = waveformData
            )
            val eventId = snoreEventRepository.insertEvent(event)
            Log.d(TAG, "Inserted snore event with id: $eventId")
            Log.d(TAG, "Total snore count so far: $snoreCount")
        }

        // Each recorded buffer is reduced to one RMS value for the waveform, posted to the UI
        // thread. The raw buffer then goes to the detector on the recorder's thread.
        audioRecorder.setAudioCallback { audioData ->
            val rms = calculateRMS(audioData)
            runOnUiThread {
                waveformView.addAmplitude(rms)
            }
            snoreDetector.processAudio(audioData)
        }
        Toast.makeText(this, "监测已开始", Toast.LENGTH_SHORT).show()
        Log.d(TAG, "=== Manual Monitoring Started Successfully ===")
    }

    /**
     * The countdown runs only while manual monitoring or the service is active, for the first
     * alarm, and only when now is inside that alarm's date range. It counts down to the alarm's
     * end time of day.
     */
    private fun checkAndStartServiceCountdown() {
        val isServiceRunning = isSnoreMonitoringServiceRunning()
        if (!isMonitoring && !isServiceRunning) {
            hideCountdown()
            return
        }
        val alarms = alarmRepository.getAlarmsByUserId(userId)
        if (alarms.isEmpty()) {
            hideCountdown()
            return
        }
        // Only the first alarm returned is used, as in updateScheduleStatus.
        val alarm = alarms.first()
        val now = System.currentTimeMillis()
        if (now < alarm.startDate || now > alarm.endDate) {
            hideCountdown()
            return
        }
        // Despite its name, nowCalendar holds today's start time of the alarm.
        val nowCalendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, alarm.startHour)
            set(Calendar.MINUTE, alarm.startMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val endCalendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, alarm.endHour)
            set(Calendar.MINUTE, alarm.endMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // An end time at or before the start time means the window crosses midnight; for example
        // 23:00 to 07:00 at 23:30 puts the end at 07:00 the next day, while at 02:00 it stays today.
        if (endCalendar.timeInMillis <= nowCalendar.timeInMillis && now >= nowCalendar.timeInMillis) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        // An end time that has already passed today moves to tomorrow. For 22:00 to 23:00 checked
        // at 23:30, the target becomes 23:00 the next day.
        if (now > endCalendar.timeInMillis) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        val endTimeMillis = endCalendar.timeInMillis
        Log.d(TAG, "Countdown - Now: $now, EndTime: $endTimeMillis, Remaining: ${endTimeMillis - now}ms")
        // A non-positive remainder hides the countdown instead of starting a tick that would end
        // at once.
        if (endTimeMillis > now) {
            countdownEndTimeMillis = endTimeMillis
            startCountdown()
        } else {
            hideCountdown()
        }
    }

    /**
     * Any earlier tick chain is removed before a new runnable is created, so only one chain posts
     * itself each second.
     */
    private fun startCountdown() {
        isCountdownActive = true
        countdownTextView.visibility = View.VISIBLE
        countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
        countdownRunnable = object : Runnable {
            override fun run() {
                // hideCountdown clears isCountdownActive without removing the callback, so a
                // pending tick stops the chain here.
                if (!isCountdownActive) return
                val now = System.currentTimeMillis()
                val remainingTime = countdownEndTimeMillis - now
                if (remainingTime <= 0) {
                    hideCountdown()
                    Log.d(TAG, "Countdown finished, checking if service needs to stop")
                    val isServiceRunning = isSnoreMonitoringServiceRunning()
                    Log.d(TAG, "isMonitoring: $isMonitoring, isServiceRunning: $isServiceRunning")
                    // When time runs out, manual monitoring is stopped in preference to the
                    // service. The service is stopped only if manual monitoring is not running.
                    if (isMonitoring) {
                        Log.d(TAG, "Auto-stopping manual monitoring")
                        Toast.makeText(this@MainActivity, "定时结束，自动停止监测", Toast.LENGTH_SHORT).show()
                        stopMonitoring()
                    } else if (isServiceRunning) {
                        Log.d(TAG, "Auto-stopping service")
                        Toast.makeText(this@MainActivity, "定时结束，自动停止服务", Toast.LENGTH_SHORT).show()
                        stopSnoreMonitoringService()
                    }
                    return
                }
                // For example, 3,725,000 ms left gives hours 1, minutes 125,000 / 60,000 = 2 and
                // seconds 5,000 / 1,000 = 5, shown as 1小时02分05秒. The hours and minutes parts are
                // dropped when they are zero.
                val hours = (remainingTime / (1000 * 60 * 60)).toInt()
                val minutes = ((remainingTime % (1000 * 60 * 60)) / (1000 * 60)).toInt()
                val seconds = ((remainingTime % (1000 * 60)) / 1000).toInt()
                val timeStr = if (hours > 0) {
                    "${hours}小时${String.format("%02d", minutes)}分${String.format("%02d", seconds)}秒"
                } else if (minutes > 0) {
                    "${minutes}分${String.format("%02d", seconds)}秒"
                } else {
                    "${seconds}秒"
                }
                countdownTextView.text = "剩余停止时间: $timeStr"
                countdownHandler?.postDelayed(this, 1000)
            }
        }
        countdownHandler?.post(countdownRunnable!!)
    }

    /**
     * This also removes the pending callback and clears the reference, unlike hideCountdown, which
     * only flags and hides.
     */
    private fun stopCountdown() {
        isCountdownActive = false
        countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
        countdownRunnable = null
        hideCountdown()
    }

    private fun hideCountdown() {
        isCountdownActive = false
        countdownTextView.visibility = View.GONE
        countdownTextView.text = ""
    }

    /**
     * Monitoring is torn down in order: countdown, recorder, detector, vibration, then playback.
     * After that the placeholder record is updated with the session totals.
     */
    private fun stopMonitoring() {
        Log.d(TAG, "=== Stop Monitoring ===")
        Log.d(TAG, "CurrentSleepRecordId: $currentSleepRecordId")
        Log.d(TAG, "SnoreCount: $snoreCount, TotalDuration: $totalSnoreDuration")
        stopCountdown()
        audioRecorder.stop()
        snoreDetector.reset()
        vibrationManager.stopVibration()
        audioPlayer.stop()
        isMonitoring = false
        // Only a positive id, as returned by the insert in startMonitoring, is updated, so a stop
        // with no recorded session writes nothing.
        if (currentSleepRecordId > 0) {
            val endTime = System.currentTimeMillis()
            val totalDuration = endTime - monitoringStartTime
            // For example, three events with intensities 0.5, 0.7 and 0.9 average 2.1 / 3 = 0.7.
            // With no events the average is 0.
            val avgIntensity = if (intensityCount > 0) totalIntensity / intensityCount else 0f
            // The record's totalDuration takes the summed snore durations; the elapsed session
            // length in totalDuration is only logged.
            val record = SleepRecord(
                id = currentSleepRecordId,
                userId = userId,
                startTime = monitoringStartTime,
                endTime = endTime,
                snoreCount = snoreCount,
                totalDuration = totalSnoreDuration,
                avgIntensity = avgIntensity
            )
            sleepRecordRepository.updateRecord(record)
            Log.d(TAG, "Updated sleep record: id=$currentSleepRecordId, snoreCount=$snoreCount, duration=$totalDuration, avgIntensity=$avgIntensity")
            // The stored events for the record are read back only to log their count.
            val totalEvents = snoreEventRepository.getEventsBySleepRecordId(currentSleepRecordId)
            Log.d(TAG, "Total snore events in database: ${totalEvents.size}")
            Toast.makeText(this, "监测结束。打鼾次数: $snoreCount", Toast.LENGTH_LONG).show()
        }
        updateUI()
    }

    /**
     * This computes the square root of the mean of squared samples. For example, [3, -4] gives
     * sqrt(25 / 2) ≈ 3.54. An empty array gives 0 / 0, which is NaN.
     */
    private fun calculateRMS(data: ShortArray): Float {
        var sum = 0.0
        for (value in data) {
            sum += value.toDouble() * value.toDouble()
        }
        return sqrt(sum / data.size).toFloat()
    }

    /**
     * All three update callbacks switch to the UI thread before touching views. An available
     * update opens UpdateDialog with UpdateDownloadAction and NoOpUpdateAction.
     */
    private fun checkForUpdate() {
        val versionChecker = VersionChecker(this)
        versionChecker.checkForUpdate(object : VersionChecker.UpdateListener {
            override fun onUpdateAvailable(versionInfo: VersionChecker.VersionInfo) {
                runOnUiThread {
                    val updateDialog = UpdateDialog(this@MainActivity)
                    updateDialog.show(
                        versionInfo,
                        UpdateDownloadAction(versionInfo, this@MainActivity),
                        NoOpUpdateAction
                    )
                }
            }
            override fun onNoUpdate() {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onError(message: String) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "检查更新失败: $message", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The status text and button label follow isMonitoring only. A running service shows here only
     * after updateServiceButtonState runs again.
     */
    private fun updateUI() {
        if (isMonitoring) {
            statusTextView.text = "状态：监测中"
            startStopButton.text = getString(R.string.stop_monitoring)
        } else {
            statusTextView.text = "状态：待机"
            startStopButton.text = getString(R.string.start_monitoring)
        }
    }

    /**
     * An active session is stopped first so its record is saved. The countdown is then cleared so
     * no tick runs against a destroyed activity, and finally the receiver is unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isMonitoring) {
            stopMonitoring()
        }
        stopCountdown()
        if (isReceiverRegistered && serviceStatusReceiver != null) {
            unregisterReceiver(serviceStatusReceiver!!)
            isReceiverRegistered = false
        }
        apkDownloader.destroy()
    }
}
