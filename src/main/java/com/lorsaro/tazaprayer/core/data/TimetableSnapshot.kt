/*
 * Bundles today's prayer-day state for one selection with an optional next prayer occurrence and
 * an optional countdown.
 */
package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerOccurrence
import java.time.Duration

data class TimetableSnapshot(
    val selectionId: String,
    val today: DataState<PrayerDay>,
    val next: PrayerOccurrence?,
    val countdown: Duration?,
)
