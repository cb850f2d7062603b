/*
 * Holds one Gregorian date's Hijri date, event labels and confirmation status, plus its source,
 * retrieval time, validity range and optional confirmation reference.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.Instant
import java.time.LocalDate

data class IslamicCalendarDay(
    val gregorianDate: LocalDate,
    val hijriDate: HijriDate,
    val eventLabels: List<String>,
    val confirmation: CalendarConfirmation,
    val source: SourceMetadata,
    val retrievedAt: Instant,
    val validFrom: LocalDate,
    val validTo: LocalDate,
    val confirmationReference: String?,
)
