/*
 * Adapts a Preferences collector to accept a generic element type.
 */
package com.lorsaro.tazaprayer

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted value downstream as Preferences.
internal class PreferencesCollector<T>(
    private val collector: FlowCollector<Preferences>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that isn't Preferences throws ClassCastException here.
        collector.emit(value as Preferences)
    }
}
