/*
 * Declares the app's four preference DataStores and shared keys, reads the saved UI language,
 * exposes the build version name, and reaches the process-wide PrayerGraph from any Context. Each
 * store is a preferencesDataStore delegate bound to one file name, so all accesses in a process
 * share one instance per file.
 */
@file:JvmName("PrayerApplicationKt")

package com.lorsaro.tazaprayer

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage

import kotlinx.coroutines.flow.first

internal val Context.audioStore: DataStore<Preferences> by preferencesDataStore(
    name = "prayer_preferences",
)

internal val Context.reminderStore: DataStore<Preferences> by preferencesDataStore(
    name = "reminder_preferences",
)

internal val Context.presentationStore: DataStore<Preferences> by preferencesDataStore(
    name = "presentation_preferences",
)

internal val Context.tasbihStore: DataStore<Preferences> by preferencesDataStore(
    name = "tasbih_preferences",
)

internal val DARK = booleanPreferencesKey("dark")
internal val LANGUAGE = stringPreferencesKey("language")
internal val HOUR12 = booleanPreferencesKey("hour12")
internal val QIBLA_ARTWORK = stringPreferencesKey("qibla_artwork")

/**
 * Reads the first snapshot of the presentation store; only the exact string "BM" yields
 * UiLanguage.BM, while a missing or different value falls back to EN.
 */
internal suspend fun currentUiLanguage(context: Context): UiLanguage =
    if (context.presentationStore.data.first()[LANGUAGE] == "BM") UiLanguage.BM else UiLanguage.EN

internal fun publicAppVersion(): String = BuildConfig.VERSION_NAME

/**
 * Throws ClassCastException if the application is not a PrayerApplication, and
 * UninitializedPropertyAccessException before its onCreate has set graph.
 */
internal val Context.prayerGraph: PrayerGraph
    get() = (applicationContext as PrayerApplication).graph
