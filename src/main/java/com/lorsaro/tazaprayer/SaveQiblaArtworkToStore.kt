/*
 * Persists a chosen Qibla artwork from a coroutine by running SaveQiblaArtworkEdit inside an edit
 * of the activity's presentation store.
 */
package com.lorsaro.tazaprayer

import androidx.datastore.preferences.core.edit

import com.lorsaro.tazaprayer.core.designsystem.QiblaArtwork

import kotlinx.coroutines.CoroutineScope

internal class SaveQiblaArtworkToStore(
    private val activity: MainActivity,
    private val chosen: QiblaArtwork,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // DataStore's edit applies the transform atomically and suspends until the change is
        // written.
        activity.presentationStore.edit(SaveQiblaArtworkEdit(chosen))
    }
}
