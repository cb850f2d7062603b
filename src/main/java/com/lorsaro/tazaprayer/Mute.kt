/*
 * Launches one coroutine that stores the prayer's mute flag, then re-arms the azan alarms, and
 * finally replaces any visible snackbar with a confirmation in the current language.
 */
package com.lorsaro.tazaprayer

import androidx.compose.material3.SnackbarHostState

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import com.lorsaro.tazaprayer.core.model.PrayerId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Stores a prayer's daily mute, re-arms the azan alarms and confirms the change. */
internal fun mute(
    scope: CoroutineScope,
    graph: PrayerGraph,
    snackbar: SnackbarHostState,
    language: UiLanguage,
    id: PrayerId,
    muted: Boolean,
) {
    scope.launch {
        graph.preferences.setMuted(id, muted)
        // A failure to re-arm does not stop the coroutine. Its message goes into platformError,
        // and the confirmation snackbar is still shown.
        runCatching { graph.azan.reconcile() }
            .onFailure { graph.platformError.value = it.message }
        val name = prayerName(id, language)
        // The current snackbar is dismissed first, so quickly toggling several prayers shows only
        // the latest confirmation.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(
            if (muted) language.copy("Azan $name dimatikan setiap hari", "$name azan muted daily")
            else language.copy("Azan $name diaktifkan semula", "$name azan unmuted"),
        )
    }
}
