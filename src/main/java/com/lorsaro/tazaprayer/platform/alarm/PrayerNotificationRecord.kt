/*
 * Holds a prayer notification's zone, date, prayer, fire time and status, from which a string key
 * and an Int notification id are derived.
 */
package com.lorsaro.tazaprayer.platform.alarm

import com.lorsaro.tazaprayer.core.model.PrayerId
import java.time.Instant
import java.time.LocalDate

/** Tracked prayer notification state. */
internal data class PrayerNotificationRecord(
    val zoneId: String,
    val localDate: LocalDate,
    val prayerId: PrayerId,
    val at: Instant,
    val dismissed: Boolean = false,
    val outcome: AzanAudioOutcome = AzanAudioOutcome.PENDING,
) {
    /**
     * Omits dismissed and outcome, so status updates keep the same key and notification id.
     */
    val key: String get() = "$zoneId/$localDate/$prayerId/${at.epochSecond}"
    val notificationId: Int get() = PrayerTimeNotifications.notificationId(key)
}
