// Stand-in replacement for adhan2 (com.batoulapps.adhan:adhan2, not served here) over the Java
// library com.batoulapps.adhan:adhan:1.2.1, with only the members core/data/JapanPrayerSource.kt
// calls. Every computation is done by adhan 1.2.1.
package com.batoulapps.adhan2

import com.batoulapps.adhan2.data.DateComponents

enum class Madhab { SHAFI }

enum class HighLatitudeRule { MIDDLE_OF_THE_NIGHT, TWILIGHT_ANGLE }

enum class CalculationMethod {
    MUSLIM_WORLD_LEAGUE;

    val parameters: CalculationParameters
        get() = CalculationParameters(this, Madhab.SHAFI, HighLatitudeRule.MIDDLE_OF_THE_NIGHT)
}

data class CalculationParameters(
    val method: CalculationMethod,
    val madhab: Madhab,
    val highLatitudeRule: HighLatitudeRule,
)

class Coordinates(val latitude: Double, val longitude: Double)

/** A prayer time as adhan2 hands it out: an instant read through toEpochMilliseconds(). */
class Instant(private val epochMilliseconds: Long) {
    fun toEpochMilliseconds(): Long = epochMilliseconds
}

class PrayerTimes(coordinates: Coordinates, date: DateComponents, parameters: CalculationParameters) {
    private val times = com.batoulapps.adhan.PrayerTimes(
        com.batoulapps.adhan.Coordinates(coordinates.latitude, coordinates.longitude),
        com.batoulapps.adhan.data.DateComponents(date.year, date.month, date.day),
        com.batoulapps.adhan.CalculationMethod.valueOf(parameters.method.name).parameters.apply {
            madhab = com.batoulapps.adhan.Madhab.valueOf(parameters.madhab.name)
            highLatitudeRule = com.batoulapps.adhan.HighLatitudeRule.valueOf(parameters.highLatitudeRule.name)
        },
    )
    val fajr = minute(times.fajr)
    val sunrise = minute(times.sunrise)
    val dhuhr = minute(times.dhuhr)
    val asr = minute(times.asr)
    val maghrib = minute(times.maghrib)
    val isha = minute(times.isha)

    // adhan 1.2.1 rounds to the nearest minute but leaves the milliseconds of the clock at the
    // time of the call in its Date; adhan2 gives whole minutes.
    private fun minute(time: java.util.Date) = Instant(time.time - Math.floorMod(time.time, 60_000L))
}
