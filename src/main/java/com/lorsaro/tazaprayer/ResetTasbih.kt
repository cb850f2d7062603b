/*
 * Resets today's tasbih count and, when a positive count was cleared, shows a snackbar whose
 * action puts that count back.
 */
package com.lorsaro.tazaprayer

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.lorsaro.tazaprayer.core.data.TasbihPreferences
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy

import java.time.LocalDate

internal suspend fun resetTasbih(
    preferences: TasbihPreferences,
    today: LocalDate,
    snackbar: SnackbarHostState,
    language: UiLanguage,
) {
    val previous = preferences.reset(today)
    // Dismisses any snackbar already showing so this one appears at once instead of waiting in the
    // queue behind it.
    snackbar.currentSnackbarData?.dismiss()
    if (previous <= 0) return
    // Offer an undo that brings back the count cleared by the reset.
    val result = snackbar.showSnackbar(
        message = language.copy("Kiraan ditetapkan semula", "Count reset"),
        actionLabel = language.copy("Batal", "Undo"),
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
    // The count is restored only when the action is tapped, and a dismiss or timeout keeps the
    // reset; for example, clearing 33 and then tapping Undo writes 33 back for today.
    if (result == SnackbarResult.ActionPerformed) preferences.restoreCount(today, previous)
}
