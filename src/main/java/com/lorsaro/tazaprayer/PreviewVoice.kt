/*
 * Launches a coroutine that asks startPreview to play the full azan of one recording. If that
 * attempt fails, the error message is shown in a snackbar, with fixed fallback wording when the
 * message is missing.
 */
package com.lorsaro.tazaprayer

import androidx.compose.material3.SnackbarHostState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.platform.audio.AzanService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plays the full azan of recording [recordingId] for [prayer], or shows in a snackbar why it cannot.
 */
internal fun previewVoice(
    scope: CoroutineScope,
    graph: PrayerGraph,
    snackbar: SnackbarHostState,
    activity: MainActivity,
    language: UiLanguage,
    prayer: PrayerId,
    recordingId: String,
) {
    scope.launch {
        // The safe call means a null result from startPreview shows no snackbar at all. Only a
        // failed Result reaches the snackbar.
        startPreview(graph, snackbar, activity, language, AudibleMode.FULL_AZAN, AzanService.PREVIEW_FULL, prayer, recordingId)?.onFailure {
            snackbar.showSnackbar(it.message ?: language.copy("Pratonton tidak dapat dimainkan.", "The preview could not be played."))
        }
    }
}
