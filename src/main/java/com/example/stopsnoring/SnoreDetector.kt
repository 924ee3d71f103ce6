/*
 * Turns a stream of PCM sample buffers into snore start and stop signals, and into completed snore
 * events, by comparing each processed buffer's RMS loudness against a threshold. processAudio
 * drops buffers that arrive within 100 ms of the last processed one. A loud buffer opens a snore
 * and starts recording amplitudes, and the next quiet buffer closes it through endSnore. listener
 * receives true on start and false on stop or reset. snoreEventListener receives the start time,
 * duration, average intensity and comma-joined amplitudes.
 */
package com.example.stopsnoring

import android.util.Log
import kotlin.math.sqrt

class SnoreDetector {
    
    private val TAG = "SnoreDetector"
    /**
     * Compared with the RMS of raw 16-bit samples, so it sits on a 0 to 32768 scale.
     */
    private var snoreThreshold = 200f
    private var isSnoring = false
    private var isPaused = false
    var listener: ((Boolean) -> Unit)? = null
    var snoreEventListener: ((Long, Long, Float, String?) -> Unit)? = null
    private var lastProcessTime = 0L
    private val processInterval = 100L

    /**
     * 0 means no open snore; endSnore uses this as its guard and clears it again afterwards.
     */
    private var snoreStartTime = 0L
    private var snoreStartIntensity = 0f
    private val waveformAmplitudes = mutableListOf<Float>()
    
    fun setThreshold(threshold: Float) {
        snoreThreshold = threshold
        Log.d(TAG, "Snore threshold set to: $threshold")
    }
    
    fun pause() {
        isPaused = true
        // An open snore stays open while paused; the first quiet buffer after resume (or reset)
        // ends it, so it is reported as one event from its start to its end.
        Log.d(TAG, "Snore detection paused")
    }
    
    fun resume() {
        isPaused = false
        Log.d(TAG, "Snore detection resumed")
    }
    
    fun processAudio(data: ShortArray) {
        if (isPaused) return
        
        val currentTime = System.currentTimeMillis()
        // Throttle example: after a buffer is processed at t=1000, a buffer at t=1060 is skipped,
        // and the next one at or after t=1100 is analysed. Skipped buffers are dropped, not
        // queued.
        if (currentTime - lastProcessTime < processInterval) {
            return
        }
        lastProcessTime = currentTime
        
        val rms = calculateRMS(data)
        
        val wasSnoring = isSnoring
        Log.d(TAG, "RMS: $rms, Threshold: $snoreThreshold, WasSnoring: $wasSnoring")
        
        // A buffer exactly at the threshold counts as quiet. For example, with threshold 200, an
        // RMS of 300 opens a snore with start intensity 300.
        if (rms > snoreThreshold) {
            if (!isSnoring) {
                isSnoring = true
                snoreStartTime = currentTime
                snoreStartIntensity = rms
                waveformAmplitudes.clear()
                Log.d(TAG, "Snoring started!")
                listener?.invoke(true)
            }
            // Added after the start branch so that the opening buffer's RMS becomes the first
            // waveform point; only loud buffers are recorded.
            waveformAmplitudes.add(rms)
        } else {
            if (isSnoring) {
                isSnoring = false
                // The quiet buffer's RMS, at or below the threshold, becomes the end intensity.
                endSnore(currentTime, rms)
                Log.d(TAG, "Snoring stopped!")
                listener?.invoke(false)
            }
        }
    }
    
    /**
     * Called with defaults from reset, the end intensity is 0, which halves the reported average.
     */
    private fun endSnore(endTime: Long = System.currentTimeMillis(), endIntensity: Float = 0f) {
        if (snoreStartTime == 0L) return
        
        val duration = endTime - snoreStartTime
        // Both bounds are exclusive. A snore that starts at 1000 and ends on the next processed
        // buffer at 1100 has a duration of 100 and is dropped without an event.
        if (duration > 100 && duration < 300000) {
            // Averages only the first and last readings, not the recorded waveform: start 300 and
            // end 150 give 225.
            val avgIntensity = (snoreStartIntensity + endIntensity) / 2
            
            val waveformData = serializeWaveform()
            
            snoreEventListener?.invoke(snoreStartTime, duration, avgIntensity, waveformData)
            
            Log.d(TAG, "Snore event: start=$snoreStartTime, duration=$duration ms, intensity=$avgIntensity, waveformPoints=${waveformAmplitudes.size}")
        }
        
        snoreStartTime = 0L
        snoreStartIntensity = 0f
        waveformAmplitudes.clear()
    }
    
    private fun serializeWaveform(): String? {
        if (waveformAmplitudes.isEmpty()) return null
        return waveformAmplitudes.joinToString(",")
    }
    
    /**
     * An empty buffer gives 0.0 / 0, which is NaN. NaN is never greater than the threshold, so it
     * counts as quiet. For example, samples 3 and -4 give sqrt(25 / 2) ≈ 3.54.
     */
    private fun calculateRMS(data: ShortArray): Float {
        var sum = 0.0
        for (sample in data) {
            sum += sample * sample
        }
        return sqrt(sum / data.size).toFloat()
    }
    
    fun reset() {
        if (isSnoring) {
            endSnore()
        }
        isSnoring = false
        // Sends false even when no snore was open, so the listener can receive repeated false
        // values.
        listener?.invoke(false)
    }
}
