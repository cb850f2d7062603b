/*
 * Plays a short acknowledgement tone and a vibration when signal is called, each only if the
 * device reports it can (music volume above zero, a vibrator present) and no azan is playing.
 * Tones are released on the main looper once they finish; close cancels those posted releases and
 * releases any remaining tones itself, so the owner should call it when done. The returned result
 * reports what was attempted, not whether it succeeded.
 */
package com.lorsaro.tazaprayer.platform.sensors

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.lorsaro.tazaprayer.BuildConfig
import com.lorsaro.tazaprayer.platform.audio.AzanService

class QiblaFeedback(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val pendingTones = mutableSetOf<ToneGenerator>()

    fun signal(): QiblaFeedbackResult {
        val audioManager = context.getSystemService(AudioManager::class.java)
        // No feedback while the azan is playing.
        val azanPlaying = AzanService.currentPrayer != null
        // A capability check that throws counts as unavailable through the false fallback.
        val soundAttempt = !azanPlaying && readQiblaFeedbackCapability("sound", false) {
            (audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0) > 0
        }
        if (soundAttempt) {
            runCatching {
                val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
                tone.startTone(ToneGenerator.TONE_PROP_ACK, 220)
                // Tracked so close can release it if the delayed release never runs; the 360 ms
                // delay gives the 220 ms tone time to finish.
                pendingTones += tone
                main.postDelayed({ pendingTones -= tone; runCatching { tone.release() } }, 360)
            }
        }

        // API 31 and later get the default vibrator from VibratorManager; older releases use the
        // deprecated service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        val vibrationAttempt = !azanPlaying && readQiblaFeedbackCapability("vibration", false) {
            vibrator?.hasVibrator() == true
        }
        if (vibrationAttempt) {
            runCatching {
                val effect = VibrationEffect.createOneShot(
                    520,
                    VibrationEffect.DEFAULT_AMPLITUDE,
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Non-null here because vibrationAttempt is true only when hasVibrator
                    // returned true.
                    vibrator!!.vibrate(
                        effect,
                        VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator!!.vibrate(effect)
                }
            }
        }

        // Still true when the runCatching blocks above swallowed an exception.
        val result = QiblaFeedbackResult(
            soundAttempted = soundAttempt,
            vibrationAttempted = vibrationAttempt,
        )
        if (BuildConfig.DEBUG) {
            Log.d(
                "TazaQiblaFeedback",
                "signal sound=${result.soundAttempted} vibration=${result.vibrationAttempted} azan=$azanPlaying",
            )
        }
        return result
    }

    /**
     * Drops pending posted callbacks and releases at once each tone whose release had not run yet.
     */
    fun close() {
        main.removeCallbacksAndMessages(null)
        pendingTones.forEach { runCatching { it.release() } }
        pendingTones.clear()
    }
}
