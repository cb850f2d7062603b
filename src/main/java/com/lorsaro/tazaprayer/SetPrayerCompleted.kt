package com.lorsaro.tazaprayer

import androidx.compose.runtime.State

import com.lorsaro.tazaprayer.core.model.PrayerId

import java.time.LocalDate

internal suspend fun setPrayerCompleted(
    graph: PrayerGraph,
    date: LocalDate,
    id: PrayerId,
    completed: Boolean,
    zone: State<String>,
) {
    // The zone is read at call time, so the current value is logged.
    graph.prayerLog.setCompleted(date, id, completed, zone.value)
}

/**
 * Records whether the prayer [id] on [date] was completed in the graph's prayer log.
 */
internal suspend fun setPrayerCompleted(
    graph: PrayerGraph,
    date: LocalDate,
    id: PrayerId,
    completed: Boolean,
    zone: String,
) {
    // The zone string is passed through unchanged.
    graph.prayerLog.setCompleted(date, id, completed, zone)
}
