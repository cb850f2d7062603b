/*
 * Declares a suspending fetch of prayer days for one zone across an inclusive-looking date range.
 */
package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.core.model.PrayerDay
import java.security.NoSuchAlgorithmException
import java.time.LocalDate

interface PrayerSource {
    @Throws(
        JakimResponseException::class,
        MalaysiaTimetableUnavailableException::class,
        NoSuchAlgorithmException::class,
    )
    suspend fun fetch(zone: String, from: LocalDate, through: LocalDate): List<PrayerDay>
}
