package com.lorsaro.tazaprayer

import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.PrayerId

/** Saves a prayer's audible mode and reconciles the azan alarms. */
internal class PrayerAudibleModeUpdater(
    private val graph: PrayerGraph,
    private val id: PrayerId,
    private val mode: AudibleMode,
) {
    suspend fun update() {
        // The mode is stored before reconcile() runs, so the alarms are reconciled after the
        // change is saved.
        graph.preferences.setAudibleMode(id, mode)
        graph.azan.reconcile()
    }
}
