/*
 * Stores the Friday reminder switch and its lead time in a Preferences DataStore and exposes them
 * as a flow. Missing values read as disabled with a 60-minute lead. The lead is normalized both on
 * write and on read, so a value other than 30, 60 or 90 never reaches callers.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class FridayReminderPreferences(private val store: DataStore<Preferences>) {
    private val enabledKey = booleanPreferencesKey("friday_reminder_enabled")
    private val leadKey = intPreferencesKey("friday_reminder_lead_minutes")
    /**
     * distinctUntilChanged drops an emission when the mapped state equals the previous one, for
     * example after edits to other keys in the same store.
     */
    val state: Flow<FridayReminderState> = store.data.map { p ->
        FridayReminderState(
            p[enabledKey] ?: false,
            normalizeLead(p[leadKey] ?: 60),
        )
    }.distinctUntilChanged()

    /**
     * Takes the current value once, and first() stops collecting after that emission.
     */
    suspend fun read(): FridayReminderState = state.first()
    suspend fun setEnabled(enabled: Boolean) {
        store.edit { it[enabledKey] = enabled }
    }
    suspend fun setLeadMinutes(minutes: Int) {
        // Unsupported input is stored already normalized, so setLeadMinutes(45) writes 60.
        store.edit { it[leadKey] = normalizeLead(minutes) }
    }

    companion object {
        val supportedLeadMinutes = setOf(30, 60, 90)
        // Unsupported values fall back to 60 minutes
        fun normalizeLead(minutes: Int): Int = minutes.takeIf { it in supportedLeadMinutes } ?: 60
    }
}
