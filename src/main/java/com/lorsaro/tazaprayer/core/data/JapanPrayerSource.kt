/*
 * Computes Japan prayer times locally instead of downloading them. fetch parses the zone string
 * into coordinates and checks the date window. It then runs the Adhan library once per day with
 * MWL angles, Shafi Asr and twilight-angle high-latitude limits. Each day becomes a PrayerDay with
 * fixed source metadata, the clock time and a SHA-256 hash. The whole list passes through
 * PrayerEngine.validateBatch before it is returned.
 */
package com.lorsaro.tazaprayer.core.data

import com.batoulapps.adhan2.CalculationMethod
import com.batoulapps.adhan2.Coordinates
import com.batoulapps.adhan2.HighLatitudeRule
import com.batoulapps.adhan2.Madhab
import com.batoulapps.adhan2.PrayerTimes
import com.batoulapps.adhan2.data.DateComponents
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.SourceMetadata
import com.lorsaro.tazaprayer.core.model.TimeMarker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

class JapanPrayerSource(
    private val clock: Clock = Clock.systemUTC(),
) : PrayerSource {
    /**
     * Runs on the Default dispatcher because the work is pure calculation. Throws
     * IllegalArgumentException if the zone fails to parse, if a year is outside 2020..2100, or if
     * the window is reversed or too long.
     */
    override suspend fun fetch(zone: String, from: LocalDate, through: LocalDate): List<PrayerDay> =
        withContext(Dispatchers.Default) {
            val selection = requireNotNull(JapanSelection.parse(zone)) { "Invalid Japan selection" }
            require(from.year in 2020..2100 && through.year in 2020..2100)
            // At most 62 days per request.
            require(!through.isBefore(from) && ChronoUnit.DAYS.between(from, through) < 62)
            // Copies the MWL parameters and overrides only the madhab and the high-latitude rule.
            // Every other field stays as the library defines it.
            val parameters = CalculationMethod.MUSLIM_WORLD_LEAGUE.parameters.copy(
                madhab = Madhab.SHAFI,
                highLatitudeRule = HighLatitudeRule.TWILIGHT_ANGLE,
            )
            // The version string goes into every hash, so changing it changes all hashes.
            val metadata = SourceMetadata(
                "japan-calculated-mwl",
                "Calculated / Dikira \u2014 MWL 18\u00b0/17\u00b0, Shafi; Adhan Kotlin (MIT)",
                "https://github.com/batoulapps/adhan-kotlin",
                "adhan2-0.0.5-mwl18-17-shafi-angle-v1",
            )
            // Walks the dates inclusively. For example, 2024-01-01 through 2024-01-03 yields three
            // days, and from equal to through yields one day.
            generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(through) }.map { date ->
                val times = PrayerTimes(
                    Coordinates(selection.latitude, selection.longitude),
                    DateComponents(date.year, date.monthValue, date.dayOfMonth),
                    parameters,
                )
                // The order here must match TimeMarker.entries, because zip pairs the lists by
                // position and stops at the shorter one. Each library instant is turned into a
                // java.time.Instant through epoch milliseconds.
                val values = listOf(
                    times.fajr,
                    times.sunrise,
                    times.dhuhr,
                    times.asr,
                    times.maghrib,
                    times.isha,
                ).map { instant -> Instant.ofEpochMilli(instant.toEpochMilliseconds()) }
                val map = TimeMarker.entries.zip(values).toMap()
                // Joins the zone, date, method version and all six instants, so a change in any of
                // them changes the hash.
                val canonical = "$zone|$date|${metadata.version}|${values.joinToString()}"
                // Hex-encodes the 32 digest bytes into 64 lowercase characters.
                val hash = MessageDigest
                    .getInstance("SHA-256")
                    .digest(canonical.toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
                // clock.instant() is read once per day, so days in one batch can carry slightly
                // different timestamps. from and through record the requested window.
                PrayerDay(
                    zone,
                    date,
                    TimetableRegions.japanTimeZone,
                    map,
                    metadata,
                    clock.instant(),
                    from,
                    through,
                    hash,
                )
            }.toList().also { PrayerEngine.validateBatch(it, zone, from, through) }
        }

    /**
     * Holds the method disclaimer in Malay and English for display.
     */
    companion object {
        const val METHOD_BM = "Hasil pengiraan, bukan jadual rasmi Jepun atau masjid. MWL: Subuh 18°, Isyak 17°; Asar Shafi (faktor bayang 1); had malam sudut senja; Zohor MWL +1 minit, pelarasan lain 0; pembundaran minit terdekat. Semak dengan masjid tempatan."
        const val METHOD_EN = "Calculated, not an official Japanese or mosque timetable. MWL: Fajr 18°, Isha 17°; Shafi Asr (shadow factor 1); twilight-angle night limits; MWL Dhuhr +1 minute, other offsets 0; nearest-minute rounding. Compare with your local mosque."
    }
}
