/*
 * Starts a preview of a prayer's configured sound from the UI. previewPrayerSound reads the
 * prayer's saved mode and recording. startPreview checks diagnostics, stops the current
 * occurrence, then starts AzanService as a foreground service with the preview action and extras.
 * A failed start surfaces its message through the notice state.
 */
package com.lorsaro.tazaprayer

import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.userDiagnostic
import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.platform.audio.AzanService

/**
 * Uses the last audible mode stored for the prayer: only FULL_AZAN selects the full preview, and
 * every other mode gets the short one.
 */
internal suspend fun previewPrayerSound(
    graph: PrayerGraph,
    id: PrayerId,
    snackbar: SnackbarHostState,
    activity: MainActivity,
    notice: MutableState<String?>,
    language: UiLanguage,
) {
    // getValue throws NoSuchElementException if readAll has no entry for this id.
    val setting = graph.preferences.readAll().getValue(id)
    val action = when (setting.lastAudibleMode) {
        AudibleMode.FULL_AZAN -> AzanService.PREVIEW_FULL
        else -> AzanService.PREVIEW
    }
    // A null result means diagnostics blocked the preview and the snackbar already explained it,
    // so notice stays unchanged.
    startPreview(graph, snackbar, activity, language, setting.lastAudibleMode, action, id, setting.recordingId)
        ?.onFailure { notice.value = it.message }
}

/**
 * Shared by both previews: a blocked [mode] only reports why in the snackbar and gives null;
 * otherwise the preview service starts with [action], and the start's outcome is returned.
 */
internal suspend fun startPreview(
    graph: PrayerGraph,
    snackbar: SnackbarHostState,
    activity: MainActivity,
    language: UiLanguage,
    mode: AudibleMode,
    action: String,
    prayer: PrayerId,
    recording: String,
): Result<Unit>? {
    val diagnostics = graph.azan.previewDiagnostics(mode)
    // Blocked previews only report why; nothing is played.
    if (diagnostics.isNotEmpty()) {
        snackbar.showSnackbar(diagnostics.joinToString("; ") { userDiagnostic(it, language) })
        return null
    }
    return runCatching {
        // Runs before the service start, and an exception from either call becomes a failed Result
        // instead of propagating.
        graph.azan.stopCurrentOccurrence()
        activity.startForegroundService(
            Intent(activity, AzanService::class.java)
                .setAction(action)
                .putExtra("prayer", prayer.name)
                .putExtra("recording", recording),
        )
        Unit
    }
}
