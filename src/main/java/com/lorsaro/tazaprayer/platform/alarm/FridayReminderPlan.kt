/*
 * Holds one scheduled Friday reminder: zone, prayer date, Dhuhr instant, reminder instant and lead
 * minutes.
 */
package com.lorsaro.tazaprayer.platform.alarm

import java.time.Instant
import java.time.LocalDate

data class FridayReminderPlan(
    val zoneId: String,
    val prayerDate: LocalDate,
    val dhuhrAt: Instant,
    val reminderAt: Instant,
    val leadMinutes: Int,
)
