/*
 * Plays the alert whistle: a short pattern of three rising tones made by a ToneGenerator, so no
 * sound file is needed. stop ends a pattern under way; release frees the generator.
 */
package com.example.stopsnoring

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

class AudioPlayer(context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private var toneGenerator: ToneGenerator? = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
    private val whistleTones = intArrayOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_9)

    fun playWhistlePattern() {
        stop()
        whistleTones.forEachIndexed { index, tone ->
            handler.postDelayed({ toneGenerator?.startTone(tone, 250) }, index * 300L)
        }
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        toneGenerator?.stopTone()
    }

    fun release() {
        stop()
        toneGenerator?.release()
        toneGenerator = null
    }
}
