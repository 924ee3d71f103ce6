/*
 * Captures mono 16-bit PCM audio from the microphone at 44100 Hz and passes each chunk to one
 * registered callback on a background thread. start creates and starts an AudioRecord, then spawns
 * a reader loop that runs while isRecording stays true and that AudioRecord is the current one.
 * stop clears that flag, then stops and releases the recorder. The callback can be set before or
 * after start, because the loop reads the field again for every chunk.
 */
package com.example.stopsnoring

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

class AudioRecorder {

    private val TAG = "AudioRecorder"

    // 音频参数
    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    @Volatile
    private var audioRecord: AudioRecord? = null
    @Volatile
    private var isRecording = false
    private var audioCallback: ((ShortArray) -> Unit)? = null

    /**
     * 开始录音
     */
    fun start(): Boolean {
        // A second start call does nothing and reports success, so a session keeps one reader
        // thread and one AudioRecord.
        if (isRecording) {
            Log.d(TAG, "Already recording, returning true")
            return true
        }

        try {
            val bufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT
            )

            Log.d(TAG, "Buffer size: $bufferSize")

            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )

            // A constructed AudioRecord can still be unusable, so its state is checked before
            // recording begins. On failure the instance is released and start returns false.
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                audioRecord?.startRecording()
                isRecording = true
                Log.d(TAG, "Audio recording started successfully")

                // The loop ends once stop sets isRecording to false or a later start replaces the
                // recorder, so an old reader never reads from the new one.
                val recorder = audioRecord
                Thread {
                    val buffer = ShortArray(bufferSize)
                    while (isRecording && audioRecord === recorder) {
                        val readSize = recorder?.read(buffer, 0, bufferSize) ?: 0
                        if (readSize > 0) {
                            // Copying to readSize gives the callback an array it can keep while
                            // buffer is reused by the next read. For example, a read of 512
                            // samples delivers exactly 512 values even when buffer is larger.
                            val audioData = buffer.copyOf(readSize)
                            audioCallback?.invoke(audioData)
                        }
                    }
                }.start()

                return true
            } else {
                Log.e(TAG, "AudioRecord initialization failed")
                audioRecord?.release()
                audioRecord = null
                return false
            }
        } catch (e: Exception) {
            // Any exception from sizing or construction leaves no recorder behind and reports
            // failure.
            Log.e(TAG, "Failed to start audio recording", e)
            audioRecord?.release()
            audioRecord = null
            return false
        }
    }

    /**
     * 停止录音
     */
    fun stop() {
        // The flag is cleared first so the reader loop stops asking for data before the recorder
        // is stopped and released.
        isRecording = false
        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping audio recording", e)
        }
        // Release runs even when stop threw. Clearing the field lets a later start build a fresh
        // recorder.
        audioRecord?.release()
        audioRecord = null
        Log.d(TAG, "Audio recording stopped")
    }

    /**
     * 设置音频数据回调
     */
    fun setAudioCallback(callback: (ShortArray) -> Unit) {
        this.audioCallback = callback
    }
}
