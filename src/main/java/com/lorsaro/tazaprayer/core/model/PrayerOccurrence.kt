/*
 * Ties one prayer on a zone's local date to its exact instant and data version.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.Instant
import java.time.LocalDate

data class PrayerOccurrence(
    val zoneId: String,
    val localDate: LocalDate,
    val prayerId: PrayerId,
    val at: Instant,
    val dataVersion: String,
)
