/*
 * Turns a device fix into a prayer-zone choice by resolving the place's country. It then either
 * finishes at once with Japan's candidate zone or updates Compose state that sends the user to
 * manual selection. Results leave only through the finish callback or the passed MutableState
 * holders, which the caller observes.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState

import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.platform.location.DeviceFix

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.resolveZoneSelection(
    fix: DeviceFix,
    graph: PrayerGraph,
    language: UiLanguage,
    busy: MutableState<Boolean>,
    failure: MutableState<String>,
    finish: (String, String?, DeviceFix, Boolean) -> Unit,
    manual: MutableState<Boolean>,
    country: MutableState<String>,
    unresolved: MutableState<DeviceFix?>,
) {
    try {
        val place = resolvePlace(this, fix)
        busy.value = false
        // Branches on the country code; JP finishes directly with the timetable's Japan candidate
        // id, the locality and true.
        when (place.country) {
            "JP" -> finish(
                graph.timetable.japanCandidate(fix).id,
                place.locality,
                fix,
                true,
            )
            "MY" -> {
                // Malaysia needs a user-chosen zone, so manual mode opens with the country preset.
                manual.value = true
                country.value = "MY"
                failure.value = language.copy(
                    bm = "Pilih zon solat anda.",
                    en = "Choose your prayer zone.",
                )
            }
            // An unidentified country stores the fix in unresolved and asks for a country.
            null -> {
                unresolved.value = fix
                failure.value = language.copy(
                    bm = "Negara tidak dapat dikenal pasti. Pilih negara untuk lokasi ini.",
                    en = "Country could not be identified. Choose the country for this location.",
                )
            }
            else -> {
                // Other countries open manual mode without presetting country.
                manual.value = true
                failure.value = language.copy(
                    bm = "Negara ini belum disokong. Pilih lokasi yang tersedia.",
                    en = "This country is not supported yet. Choose an available location.",
                )
            }
        }
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation propagates; busy is left unchanged.
        throw exception
    } catch (_: Exception) {
        // Any other failure, including from resolvePlace or japanCandidate, clears busy and shows
        // a retry message.
        busy.value = false
        failure.value = language.copy(
            bm = "Lokasi tidak dapat digunakan. Cuba semula.",
            en = "Could not use this location. Retry.",
        )
    }
}
