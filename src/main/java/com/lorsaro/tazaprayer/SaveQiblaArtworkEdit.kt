/*
 * Stores the chosen Qibla artwork under QIBLA_ARTWORK by its name, as a transform for a
 * preferences edit.
 */
package com.lorsaro.tazaprayer

import androidx.datastore.preferences.core.MutablePreferences

import com.lorsaro.tazaprayer.core.designsystem.QiblaArtwork

internal class SaveQiblaArtworkEdit(
    private val chosen: QiblaArtwork,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[QIBLA_ARTWORK] = chosen.name
    }
}
