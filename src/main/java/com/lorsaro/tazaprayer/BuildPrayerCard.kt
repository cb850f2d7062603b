/*
 * Creates a prayer card artifact from the share model on Dispatchers.Default. On success it stores
 * the artifact and switches the page state to the card preview; on failure it reports the error in
 * a localized snackbar. The busy flag is cleared last in both cases.
 */
package com.lorsaro.tazaprayer

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.feature.share.PrayerCardArtifact
import com.lorsaro.tazaprayer.feature.share.PrayerCardFiles
import com.lorsaro.tazaprayer.feature.share.PrayerShareModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buildPrayerCard(
    activity: MainActivity,
    model: PrayerShareModel,
    artifactState: MutableState<PrayerCardArtifact?>,
    pageState: MutableState<String?>,
    snackbar: SnackbarHostState,
    language: UiLanguage,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.Default) { PrayerCardFiles.create(activity, model) }
    }.onSuccess { artifact ->
        artifactState.value = artifact
        pageState.value = "prayer_card_preview"
    }.onFailure {
        snackbar.showSnackbar(
            language.copy(
                "Kad waktu solat tidak dapat dicipta.",
                "Prayer card could not be created.",
            ),
        )
    }
    // This runs only after showSnackbar returns, so on failure the busy flag stays true until the
    // snackbar is dismissed.
    busyState.value = false
}
