/*
 * Stores a given Qibla artwork string under QIBLA_ARTWORK, as a transform handed to a preferences
 * edit.
 */
package com.lorsaro.tazaprayer

import androidx.datastore.preferences.core.MutablePreferences

internal class MigratedQiblaArtworkEdit(
    private val migrated: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[QIBLA_ARTWORK] = migrated
    }
}
