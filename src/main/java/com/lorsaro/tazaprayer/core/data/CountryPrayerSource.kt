package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.core.model.PrayerDay
import java.security.NoSuchAlgorithmException
import java.time.LocalDate

/**
 * Errors from either source propagate unchanged, and the other country is never tried as a
 * fallback.
 */
internal class CountryPrayerSource(
    private val malaysia: PrayerSource = JakimESolatApiSource(),
    private val japan: PrayerSource = JapanPrayerSource(),
) : PrayerSource {
    // Zones that parse as a Japan selection go to the Japan source; everything else is Malaysian.
    @Throws(JakimResponseException::class, MalaysiaTimetableUnavailableException::class, NoSuchAlgorithmException::class)
    override suspend fun fetch(zone: String, from: LocalDate, through: LocalDate): List<PrayerDay> =
        if (JapanSelection.parse(zone) != null) japan.fetch(zone, from, through)
        else malaysia.fetch(zone, from, through)
}
