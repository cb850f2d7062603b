package com.lorsaro.tazaprayer

import androidx.compose.runtime.State

import com.lorsaro.tazaprayer.core.model.PrayerId

import java.time.LocalDate

private suspend fun setPrayerCompleted(
    graph: PrayerGraph,
    date: LocalDate,
    id: PrayerId,
    completed: Boolean,
    zone: State<String>,
) {
    // The zone is read at call time, so the current value is logged.
    graph.prayerLog.setCompleted(date, id, completed, zone.value)
}
