/*
 * Runs a foreground service that records audio, feeds each sample batch to a snore detector,
 * alerts the sleeper by vibration and sound, and stores a sleep record plus one row per snore
 * event. onCreate builds the helpers, notification channel, wake lock and low-battery receiver.
 * onStartCommand either starts monitoring (guarded by isRunning) or stops it, and onDestroy
 * finishes any session that is still open. The snore event listener updates the session counters,
 * and stopMonitoring reads them once to write the summary. startMonitoring resets the counters and
 * creates the record before the recorder starts, so every event already carries the record id.
 */
package com.example.stopsnoring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.example.stopsnoring.data.SleepRecord
import com.example.stopsnoring.data.SleepRecordRepository
import com.example.stopsnoring.data.SleepStatisticsRepository
import com.example.stopsnoring.data.SnoreEvent
import com.example.stopsnoring.data.SnoreEventRepository

class SnoreMonitoringService : Service() {
    
    private val TAG = "SnoreMonitoringService"
    
    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "SnoreMonitoringChannel"
    }
    
    private var audioRecorder: AudioRecorder? = null
    private var snoreDetector: SnoreDetector? = null
    private var vibrationManager: VibrationManager? = null
    private var audioPlayer: AudioPlayer? = null
    private lateinit var statisticsRepository: SleepStatisticsRepository
    private lateinit var sleepRecordRepository: SleepRecordRepository
    private lateinit var snoreEventRepository: SnoreEventRepository
    private lateinit var handler: Handler
    /**
     * Blocks a second start while a session is open, and tells onDestroy whether stopMonitoring
     * still has to run.
     */
    private var isRunning = false
    
    // 统计信息
    private var startTime = 0L
    /**
     * The snore event listener increments the counters below, and stopMonitoring reads them to
     * fill in the finished record.
     */
    private var snoreCount = 0
    private var totalDuration = 0L
    /**
     * Stays 0 when no record was inserted, which happens when userId is empty; stopMonitoring only
     * updates a record when this is above 0.
     */
    private var currentSleepRecordId = 0L
    private var totalIntensity = 0f
    private var intensityCount = 0
    
    /**
     * Set in onCreate; an empty string turns off every database write in this service.
     */
    private lateinit var userId: String
    
    // 低电量广播接收器
    private val batteryReceiver = object : BroadcastReceiver() {
        // stopSelf leads to onDestroy, which sees isRunning still true and finalizes the sleep
        // record there.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_BATTERY_LOW) {
                Log.d(TAG, "Low battery, stopping monitoring")
                stopSelf()
            }
        }
    }
    
    private var wakeLock: PowerManager.WakeLock? = null
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onCreate() {
        super.onCreate()
        // Bound to the main looper, so the Toast and the delayed detector resume run on the main
        // thread whichever thread the listeners fire on.
        handler = Handler(Looper.getMainLooper())
        vibrationManager = VibrationManager(this)
        audioPlayer = AudioPlayer(this)
        statisticsRepository = SleepStatisticsRepository(this)
        sleepRecordRepository = SleepRecordRepository(this)
        snoreEventRepository = SnoreEventRepository(this)
        
        val sharedPref = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        userId = sharedPref.getString("userId", "") ?: ""
        
        // 初始化VIP状态
        VipManager.initialize(this, userId)
        
        // 注册低电量广播
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_LOW))
        
        // Must be assigned before createNotificationChannel, which reads it through a safe call
        // and would silently skip the channel if it were null. The initializer at the field
        // declaration runs during construction, before onCreate, so it does not overwrite this
        // value.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        createNotificationChannel()
        // The lock is taken for the whole service lifetime, even before any start command, and is
        // released only in onDestroy.
        acquireWakeLock()
    }
    
    private var notificationManager: NotificationManager? = null
    
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "睡眠监测",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "睡眠监测服务运行中"
        }
        // The channel has to exist before startForegroundService builds its notification on
        // CHANNEL_ID.
        notificationManager?.createNotificationChannel(channel)
    }
    
    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "StopSnoring::SnoreMonitoringWakeLock"
        ).apply {
            acquire()
        }
    }
    
    private fun releaseWakeLock() {
        wakeLock?.let {
            // The isHeld check keeps a second release from running on a lock that is no longer
            // held.
            if (it.isHeld) {
                it.release()
            }
        }
    }
    
    private fun startForegroundService() {
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("睡眠监测")
            .setContentText("正在监测打呼噜...")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setPriority(Notification.PRIORITY_LOW)
            .build()
        
        startForeground(NOTIFICATION_ID, notification)
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as a sticky restart delivers, or a missing extra is treated as "start",
        // so a restarted service resumes monitoring.
        val command = intent?.getStringExtra("command") ?: "start"
        
        Log.d(TAG, "onStartCommand called, command=$command, isRunning=$isRunning")
        
        // 如果是停止命令，不要调用 startForeground
        if (command == "stop") {
            Log.d(TAG, "Received stop command, stopping service now")
            // stopMonitoring runs here while isRunning is still true. It then clears the flag, so
            // the onDestroy that follows stopSelf skips a second record update. The status
            // broadcast is sent again from onDestroy.
            stopMonitoring()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            sendServiceStatusBroadcast()
            return START_NOT_STICKY
        }
        
        // 检查麦克风权限
        if (!isRunning) {
            // The microphone permission is checked only on API 33 and newer; on older versions
            // monitoring starts without this check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "RECORD_AUDIO permission not granted, cannot start service")
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            
            Log.d(TAG, "Starting monitoring service")
            startForegroundService()
            startMonitoring()
            sendServiceStatusBroadcast()
        } else {
            Log.d(TAG, "Service already running, ignoring")
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, and the null
        // intent of that restart maps to "start" above.
        return START_STICKY
    }
    
    private fun sendServiceStatusBroadcast() {
        val intent = Intent(MainActivity.ACTION_SERVICE_STATUS_CHANGED).apply {
            // Limits delivery to receivers in this app's package.
            setPackage("com.example.stopsnoring")
        }
        sendBroadcast(intent)
        Log.d(TAG, "Service status broadcast sent")
    }
    
    private fun startMonitoring() {
        isRunning = true
        startTime = System.currentTimeMillis()
        snoreCount = 0
        totalDuration = 0
        currentSleepRecordId = 0
        totalIntensity = 0f
        intensityCount = 0
        
        // 创建睡眠记录
        if (userId.isNotEmpty()) {
            val sleepRecord = SleepRecord(
                userId = userId,
                startTime = startTime,
                endTime = 0,
                snoreCount = 0,
                totalDuration = 0,
                avgIntensity = 0f
            )
            // The returned id links every SnoreEvent to this session and is the key that
            // stopMonitoring updates.
            currentSleepRecordId = sleepRecordRepository.insertRecord(sleepRecord)
            Log.d(TAG, "Created sleep record: id=$currentSleepRecordId")
        }
        
        // 初始化打呼噜检测器
        snoreDetector = SnoreDetector()
        
        val sharedPref = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        val sensitivity = sharedPref.getFloat("sensitivity", 0.08f)
        // The stored sensitivity is scaled by 200; the default 0.08 gives a threshold of 16.
        snoreDetector?.setThreshold(sensitivity * 200)
        
        // On true, the listener alerts the user and pauses detection for 2500 ms. On false, it
        // stops vibration and sound. The vibration and sound switches are read on each detection,
        // so changes take effect without restarting the service.
        snoreDetector?.listener = { isSnoringDetected ->
            Log.d(TAG, "Snore listener triggered: isSnoring=$isSnoringDetected")
            if (isSnoringDetected) {
                val currentTime = System.currentTimeMillis()
                Log.d(TAG, "Snoring started at: $currentTime")
                
                // 显示提示
                handler.post {
                    android.widget.Toast.makeText(this, "检测到打呼噜！", android.widget.Toast.LENGTH_SHORT).show()
                }
                
                // 检查振动和响声开关
                val sharedPref = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
                val vibrationEnabled = sharedPref.getBoolean("vibrationEnabled", true)
                val soundEnabled = sharedPref.getBoolean("soundEnabled", true)
                
                if (vibrationEnabled) {
                    Log.d(TAG, "Starting vibration...")
                    vibrationManager?.startVibration()
                }
                if (soundEnabled) {
                    Log.d(TAG, "Playing whistle pattern...")
                    audioPlayer?.playWhistlePattern()
                }
                
                // 暂停打呼噜检测
                snoreDetector?.pause()
                
                // 2.5秒后恢复
                handler.postDelayed({
                    snoreDetector?.resume()
                    Log.d(TAG, "Snore detection resumed after whistle")
                }, 2500)
            } else {
                // 停止振动和响声
                Log.d(TAG, "Stopping vibration and sound...")
                vibrationManager?.stopVibration()
                audioPlayer?.stop()
            }
        }
        
        // 设置打呼噜事件监听器（在服务中记录）
        snoreDetector?.snoreEventListener = { startTime, duration, intensity, waveformData ->
            snoreCount++
            totalDuration += duration
            totalIntensity += intensity
            intensityCount++
            
            // 记录打呼噜事件到数据库
            if (userId.isNotEmpty()) {
                // 记录打呼噜状态到统计表
                statisticsRepository.addSnoreMinuteRecord(userId, startTime, 1)
                
                // 记录详细打呼噜事件
                val snoreEvent = SnoreEvent(
                    userId = userId,
                    sleepRecordId = currentSleepRecordId,
                    startTime = startTime,
                    duration = duration,
                    intensity = intensity,
                    waveformData = waveformData
                )
                snoreEventRepository.insertEvent(snoreEvent)
            }
            
            Log.d(TAG, "Snore event recorded: start=$startTime, duration=$duration, intensity=$intensity")
        }
        
        audioRecorder = AudioRecorder()
        // The recorder is created and started last, so the detector and both listeners are in
        // place before the first samples arrive.
        audioRecorder?.setAudioCallback { data ->
            Log.d(TAG, "Audio data received: ${data.size} samples")
            snoreDetector?.processAudio(data)
        }
        audioRecorder?.start()
        
        Log.d(TAG, "Audio recorder started")
        
        android.widget.Toast.makeText(this, "开始睡眠监测", android.widget.Toast.LENGTH_SHORT).show()
    }
    
    private fun stopMonitoring() {
        isRunning = false
        
        // Audio capture and playback stop before the record is written, so no further events
        // change the counters during the update.
        snoreDetector?.reset()
        audioRecorder?.stop()
        audioPlayer?.stop()
        
        // 更新睡眠记录
        if (userId.isNotEmpty() && currentSleepRecordId > 0) {
            val endTime = System.currentTimeMillis()
            // Three events with intensities 0.6, 0.9 and 0.3 give 1.8 / 3 = 0.6. With no events
            // the average is 0f, which avoids dividing by zero.
            val avgIntensity = if (intensityCount > 0) totalIntensity / intensityCount else 0f
            // Reuses the inserted id, so the update replaces the placeholder row whose endTime was
            // 0 with the final totals.
            val sleepRecord = SleepRecord(
                id = currentSleepRecordId,
                userId = userId,
                startTime = startTime,
                endTime = endTime,
                snoreCount = snoreCount,
                totalDuration = totalDuration,
                avgIntensity = avgIntensity
            )
            sleepRecordRepository.updateRecord(sleepRecord)
            Log.d(TAG, "Updated sleep record: id=$currentSleepRecordId, snoreCount=$snoreCount, duration=$totalDuration, avgIntensity=$avgIntensity")
        }
        
        android.widget.Toast.makeText(this, "监测结束。打呼噜次数: $snoreCount", android.widget.Toast.LENGTH_SHORT).show()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // A stop command has already run stopMonitoring; otherwise (low battery, system stop) it
        // runs here.
        if (isRunning) stopMonitoring()
        stopForeground(STOP_FOREGROUND_REMOVE)
        
        // 注销广播接收器
        unregisterReceiver(batteryReceiver)
        
        vibrationManager?.stopVibration()
        audioPlayer?.release()
        releaseWakeLock()
        
        // 发送服务状态改变广播
        sendServiceStatusBroadcast()
    }
}
