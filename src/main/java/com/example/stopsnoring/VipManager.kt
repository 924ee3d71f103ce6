/*
 * Keeps the user's VIP membership cached in SharedPreferences and keeps that cache current.
 * initialize must run before any other member that reads prefs, because it assigns the lateinit
 * field, the user id and the ApiService. It also starts two self-reposting main-looper loops. One
 * syncs with the server when the last sync is more than 24 hours old; the other clears the VIP
 * flag hourly once the stored expiry has passed. Readers such as isVip and getRemainingDays work
 * only from the cached values, so they never wait on the network. destroy stops both loops but
 * leaves the cache in place.
 */
package com.example.stopsnoring

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.VipStatus
import java.util.Calendar

object VipManager {
    private const val TAG = "VipManager"
    
    private const val PREFS_NAME = "StopSnoring"
    private const val KEY_IS_VIP = "isVip"
    private const val KEY_VIP_EXPIRE_DATE = "vipExpireDate"
    private const val KEY_LAST_SYNC_TIME = "vipLastSyncTime"

    /**
     * 86,400,000 ms. It is used both as the sync staleness threshold and as the sync loop's
     * period.
     */
    private const val SYNC_INTERVAL_MS = 24 * 60 * 60 * 1000L
    /**
     * 3,600,000 ms between expiry checks.
     */
    private const val CHECK_INTERVAL_MS = 60 * 60 * 1000L

    // 静态变量，保存 userId
    private var userId: String = ""
    
    /**
     * Null before initialize and after destroy; syncWithServer then does nothing and never invokes
     * its callback.
     */
    private var apiService: ApiService? = null

    private var syncRunnable: Runnable? = null
    private var checkRunnable: Runnable? = null
    private var syncHandler: Handler? = null
    private var checkHandler: Handler? = null

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Calling this again replaces the user id and restarts both loops, because startPeriodicTasks
     * cancels the previous runnables first.
     */
    fun initialize(context: Context, userId: String) {
        this.userId = userId
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        apiService = ApiService()
        
        startPeriodicTasks()
        
        Log.d(TAG, "VipManager initialized for user: $userId")
    }

    /**
     * A stored expiry of 0 returns false early. A true flag whose expiry is one ms in the past
     * also gives false, even before the hourly check clears the flag.
     */
    fun isVip(): Boolean {
        val hasValidExpireDate = hasValidExpireDate()
        if (!hasValidExpireDate) {
            return false
        }
        
        val isVipStatus = prefs.getBoolean(KEY_IS_VIP, false)
        val isExpireDateValid = isExpireDateValid()
        
        return isVipStatus && isExpireDateValid
    }

    fun getVipExpireDate(): Long {
        return prefs.getLong(KEY_VIP_EXPIRE_DATE, 0L)
    }

    /**
     * A missing or non-positive expiry yields the "未开通" label. Otherwise the date is formatted in
     * the device's default time zone, with Calendar's 0-based month shifted by one.
     */
    fun getExpireDateString(): String {
        val expireDate = getVipExpireDate()
        if (expireDate <= 0) {
            return "未开通"
        }

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = expireDate

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        return String.format("%d年%02d月%02d日", year, month, day)
    }

    /**
     * The sync time is stamped here, so every caller, not just a server sync, pushes the next
     * automatic sync a full 24 hours later.
     */
    fun saveVipStatus(isVip: Boolean, expireDate: Long) {
        prefs.edit()
            .putBoolean(KEY_IS_VIP, isVip)
            .putLong(KEY_VIP_EXPIRE_DATE, expireDate)
            .putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis())
            .apply()
        
        Log.d(TAG, "VIP status saved: isVip=$isVip, expireDate=$expireDate")
    }

    /**
     * Removing the sync time makes the next checkAndSyncIfNeeded see now − 0 as elapsed, so it
     * syncs at once.
     */
    fun clearVipStatus() {
        prefs.edit()
            .remove(KEY_IS_VIP)
            .remove(KEY_VIP_EXPIRE_DATE)
            .remove(KEY_LAST_SYNC_TIME)
            .apply()
        Log.d(TAG, "VIP status cleared")
    }

    fun syncWithServer(callback: ((Boolean, String) -> Unit)? = null) {
        if (userId.isEmpty()) {
            callback?.invoke(false, "用户未登录")
            return
        }

        apiService?.checkVipStatus(userId, object : ApiService.ApiCallback<VipStatus> {
            override fun onSuccess(result: VipStatus) {
                // The server's flag counts only if its expiry is also in the future; the expiry
                // itself is stored either way.
                val isVip = result.isVip && result.vipExpireDate > System.currentTimeMillis()
                saveVipStatus(isVip, result.vipExpireDate)
                Log.d(TAG, "VIP sync successful: isVip=$isVip, expireDate=${result.vipExpireDate}")
                callback?.invoke(true, "同步成功")
            }

            // Nothing is saved on failure, so the last sync time stays old and the next check
            // retries.
            override fun onError(error: String) {
                Log.e(TAG, "VIP sync failed: $error")
                callback?.invoke(false, error)
            }
        })
    }

    fun checkAndSyncIfNeeded() {
        val lastSyncTime = prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
        val currentTime = System.currentTimeMillis()
        val timeSinceLastSync = currentTime - lastSyncTime

        // The comparison is strict. A sync stamped when its response arrives, a moment after the
        // loop tick that started it, is under 24 hours old at the next tick. That tick therefore
        // skips it, and the next sync happens roughly 48 hours later.
        if (timeSinceLastSync > SYNC_INTERVAL_MS) {
            Log.d(TAG, "Sync needed, last sync was ${timeSinceLastSync / 1000} seconds ago")
            syncWithServer()
        }
    }

    fun checkVipExpired(): Boolean {
        val expireDate = getVipExpireDate()
        val currentTime = System.currentTimeMillis()

        // Only the flag is cleared; the expiry stays, so getExpireDateString still shows the past
        // date.
        if (expireDate > 0 && expireDate <= currentTime) {
            prefs.edit().putBoolean(KEY_IS_VIP, false).apply()
            Log.d(TAG, "VIP expired, expireDate=$expireDate, now=$currentTime")
            return true
        }

        return false
    }

    private fun hasValidExpireDate(): Boolean {
        val expireDate = getVipExpireDate()
        return expireDate > 0
    }

    private fun isExpireDateValid(): Boolean {
        val expireDate = getVipExpireDate()
        val currentTime = System.currentTimeMillis()
        return expireDate > currentTime
    }

    /**
     * Both runnables are posted without delay, so each first runs on the next main-looper pass.
     * After that, each reposts itself with its own interval.
     */
    private fun startPeriodicTasks() {
        stopPeriodicTasks()

        syncHandler = Handler(Looper.getMainLooper())
        syncRunnable = object : Runnable {
            override fun run() {
                checkAndSyncIfNeeded()
                syncHandler?.postDelayed(this, SYNC_INTERVAL_MS)
            }
        }
        syncHandler?.post(syncRunnable!!)

        checkHandler = Handler(Looper.getMainLooper())
        checkRunnable = object : Runnable {
            override fun run() {
                checkVipExpired()
                checkHandler?.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        checkHandler?.post(checkRunnable!!)
    }

    private fun stopPeriodicTasks() {
        // Only pending callbacks are removed; the handlers themselves are kept and replaced on the
        // next start.
        syncRunnable?.let { syncHandler?.removeCallbacks(it) }
        checkRunnable?.let { checkHandler?.removeCallbacks(it) }
        syncRunnable = null
        checkRunnable = null
    }

    /**
     * The user id and cached preferences survive, so isVip and the date getters keep answering
     * from the cache.
     */
    fun destroy() {
        stopPeriodicTasks()
        apiService = null
        Log.d(TAG, "VipManager destroyed")
    }

    fun getRemainingDays(): Int {
        val expireDate = getVipExpireDate()
        if (expireDate <= 0) {
            return 0
        }

        val currentTime = System.currentTimeMillis()
        if (expireDate <= currentTime) {
            return 0
        }

        val remainingMs = expireDate - currentTime
        // Integer division rounds down: 36 hours left gives 1, and under 24 hours gives 0.
        return (remainingMs / (24 * 60 * 60 * 1000)).toInt()
    }

    fun getUserId(): String {
        return userId
    }
}
