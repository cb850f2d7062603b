/*
 * Loads the azan recording credits text for the current UI language into produced Compose state,
 * reading off the main thread.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.ProduceStateScope
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<String?>.loadCredits(activity: MainActivity, language: UiLanguage) {
    value = withContext(Dispatchers.IO) {
        // The asset name comes from the lowercased enum name, so each UiLanguage needs its own
        // licenses file.
        activity.assets.open("licenses/azan-recordings-${language.name.lowercase()}.txt").bufferedReader().use { it.readText() }
    }
}
