/*
 * Shows a confirmation snackbar after a settings choice is saved. The key picks the message, and
 * the newly chosen language selects between the Malay and English texts passed to copy.
 */
package com.lorsaro.tazaprayer

import androidx.compose.material3.SnackbarHostState

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy

import kotlinx.coroutines.CoroutineScope

internal class SaveChoiceSnackbar(
    private val snackbar: SnackbarHostState,
    private val key: String,
    private val newLanguage: UiLanguage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Dismissing the current snackbar first lets the new message show at once, since
        // showSnackbar otherwise waits behind one already on screen.
        snackbar.currentSnackbarData?.dismiss()
        // Any key other than language, hijri_adjustment or time_format, theme included, gets the
        // theme message. This call suspends until the snackbar is dismissed or times out.
        snackbar.showSnackbar(
            when (key) {
                "language" -> newLanguage.copy("Bahasa dikemas kini", "Language updated")
                "hijri_adjustment" -> newLanguage.copy(
                    "Pelarasan tarikh Hijri dikemas kini",
                    "Hijri date adjustment updated",
                )
                "time_format" -> newLanguage.copy("Format masa dikemas kini", "Time format updated")
                else -> newLanguage.copy("Tema dikemas kini", "Theme updated")
            },
        )
    }
}
