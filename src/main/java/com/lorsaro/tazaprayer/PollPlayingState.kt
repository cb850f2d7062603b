/*
 * Polls AzanService's static playback fields in a loop until the caller's coroutine is cancelled,
 * and writes them into two Compose states.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.platform.audio.AzanService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Mirrors the playback state of AzanService into UI state every 250 ms.
internal suspend fun CoroutineScope.pollPlayingState(
    playingVoice: MutableState<String?>,
    playingPrayer: MutableState<PrayerId?>,
) {
    while (isActive) {
        playingVoice.value = if (AzanService.isPlaying) AzanService.currentRecordingId else null
        // A prayer is shown only during a preview; regular azan playback sets the voice but leaves
        // this null.
        playingPrayer.value =
            if (AzanService.previewActive && AzanService.isPlaying) AzanService.currentPrayer else null
        delay(250)
    }
}
