/*
 * Gives a short completion cue by playing a notification-stream tone and then a two-pulse
 * vibration from one call. The two steps do not wait for each other. An exception thrown while
 * playing the tone is caught there, so the vibration still runs.
 */
package com.lorsaro.tazaprayer.platform.audio

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Brief completion cue for the tasbih counter. */
object TasbihCompletionFeedback {
    /** Plays the audible tone and two-pulse vibration together. */
    fun play(context: Context) {
        playTone()
        vibrate(context)
    }

    private fun playTone() {
        runCatching {
            val generator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            // The tone lasts 700 ms, and the release is posted for 900 ms, leaving a 200 ms margin
            // so the generator is not freed mid-tone.
            generator.startTone(ToneGenerator.TONE_PROP_ACK, 700)
            // Release the generator on the main thread once the tone has finished.
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { generator.release() } }, 900)
        }
    }

    /**
     * Suppression covers the deprecated VIBRATOR_SERVICE lookup used before Android S.
     */
    @Suppress("DEPRECATION")
    private fun vibrate(context: Context) {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } ?: return
        if (!vibrator.hasVibrator()) return
        runCatching {
            // The waveform waits 0 ms, pulses 280 ms at amplitude 255, pauses 110 ms, then pulses
            // 560 ms; repeat index -1 plays it once.
            vibrator.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0, 280, 110, 560),
                    intArrayOf(0, 255, 0, 255),
                    -1,
                ),
            )
        }
    }
}
