/*
 * Fills a produceState value with the repository's prayer day for one fixed date.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay

import java.time.LocalDate

/** Reads the current prayer day for the zone. */
internal class ZoneStateProducer(
    private val zone: State<String?>,
    private val graph: PrayerGraph,
    private val today: LocalDate,
) {
    suspend fun ProduceStateScope<DataState<PrayerDay>?>.produce() {
        // With no zone the value becomes null and readDay is skipped; the zone is read once per
        // call.
        value = zone.value?.let { graph.repository.readDay(it, today) }
    }
}
