package com.lorsaro.tazaprayer

import androidx.compose.material3.SnackbarHostState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.PrayerId
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the screen context once, so callers pass only the prayer and recording id, which are forwarded
 * to previewVoice.
 */
internal fun previewVoiceCallback(
    scope: CoroutineScope,
    graph: PrayerGraph,
    snackbar: SnackbarHostState,
    activity: MainActivity,
    language: UiLanguage,
): (PrayerId, String) -> Unit = { prayer, recordingId -> previewVoice(scope, graph, snackbar, activity, language, prayer, recordingId) }
