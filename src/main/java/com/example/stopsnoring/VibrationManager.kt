/*
 * Vibrates for the length saved on the settings screen ("vibrationDuration" in the "StopSnoring"
 * preferences, 500 ms by default) and cancels a running vibration.
 */
package com.example.stopsnoring

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

class VibrationManager(private val context: Context) {

    private val vibrator = context.getSystemService(Vibrator::class.java)

    fun startVibration() {
        val duration = context.getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
            .getInt("vibrationDuration", 500)
        if (duration > 0) {
            vibrator?.vibrate(VibrationEffect.createOneShot(duration.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    fun stopVibration() {
        vibrator?.cancel()
    }
}
