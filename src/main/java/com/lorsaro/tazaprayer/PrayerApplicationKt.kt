@file:JvmName("PrayerApplicationKt")

package com.lorsaro.tazaprayer

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Each file name must have only one DataStore delegate in the process.
 */
private val Context.audioStore: DataStore<Preferences> by preferencesDataStore(
    name = "prayer_preferences",
)

private val Context.reminderStore: DataStore<Preferences> by preferencesDataStore(
    name = "reminder_preferences",
)

/**
 * Throws ClassCastException if the application class is not PrayerApplication.
 */
internal val Context.prayerGraph: PrayerGraph
    get() = (applicationContext as PrayerApplication).graph
