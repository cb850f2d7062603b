/*
 * Bundles the scope, graph, snackbar host and language behind a (PrayerId, Boolean) function type
 * that calls mute().
 */
package com.lorsaro.tazaprayer

import androidx.compose.material3.SnackbarHostState

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.PrayerId

import kotlinx.coroutines.CoroutineScope

/** Forwards a per-prayer mute toggle to mute(). */
internal class MuteToggleHandler(
    private val scope: CoroutineScope,
    private val graph: PrayerGraph,
    private val snackbar: SnackbarHostState,
    private val language: UiLanguage,
) : (PrayerId, Boolean) -> Unit {
    /**
     * Stateless between calls; every toggle is forwarded unchanged to mute().
     */
    override fun invoke(id: PrayerId, muted: Boolean) =
        mute(scope, graph, snackbar, language, id, muted)
}
