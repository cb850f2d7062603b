/*
 * Holds one zone's prayer times for a local date as instants keyed by marker, with its time zone,
 * source, retrieval time, validity range and data version.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class PrayerDay(
    val zoneId: String,
    val localDate: LocalDate,
    val zoneTimeZone: ZoneId,
    val prayerTimes: Map<TimeMarker, Instant>,
    val source: SourceMetadata,
    val retrievedAt: Instant,
    val validFrom: LocalDate,
    val validTo: LocalDate,
    val dataVersion: String,
)
