/*
 * Maps a settings choice, given as a key and a string value, onto the matching preference during a
 * preferences edit.
 */
package com.lorsaro.tazaprayer

import androidx.datastore.preferences.core.MutablePreferences

import com.lorsaro.tazaprayer.core.data.HIJRI_DATE_ADJUSTMENT
import com.lorsaro.tazaprayer.core.data.normalizedHijriAdjustment

internal class SaveChoiceEdit(
    private val key: String,
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Unknown keys change nothing. Theme stores true only for "dark", and time_format stores
        // true only for "12". A non-numeric hijri value such as "abc" falls back to 0 before it is
        // normalized.
        when (key) {
            "language" -> prefs[LANGUAGE] = value
            "theme" -> prefs[DARK] = value == "dark"
            "hijri_adjustment" -> prefs[HIJRI_DATE_ADJUSTMENT] =
                normalizedHijriAdjustment(value.toIntOrNull() ?: 0)
            "time_format" -> prefs[HOUR12] = value == "12"
        }
    }
}
