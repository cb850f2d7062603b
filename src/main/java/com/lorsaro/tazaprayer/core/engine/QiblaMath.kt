/*
 * Angle helpers for a qibla compass, all in degrees. `normalize` maps any finite angle into [0,
 * 360), `difference` gives the signed shortest turn, `smooth` eases a displayed heading along that
 * shortest arc, and `bearing` computes the initial great-circle bearing from a position to the
 * Kaabah.
 */
package com.lorsaro.tazaprayer.core.engine

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object QiblaMath {
    const val KAABAH_LAT = 21.423333333333332 // 21°25'24"N
    const val KAABAH_LON = 39.82333333333333 // 39°49'24"E

    fun normalize(angle: Double): Double {
        // Rejects NaN and infinities, since `abs(NaN) <= MAX_VALUE` is false.
        require(abs(angle) <= Double.MAX_VALUE)
        // `%` keeps the dividend's sign, so adding 360 and reducing again is needed; for example,
        // -30 gives 330.
        return ((angle % 360.0) + 360.0) % 360.0
    }

    /**
     * The result lies in [-180, 180); for a target of 10 and a heading of 350, 10 - 350 + 180 =
     * -160 normalizes to 200, giving +20.
     */
    fun difference(target: Double, heading: Double): Double =
        normalize(target - heading + 180.0) - 180.0

    fun smooth(previous: Double, next: Double, fraction: Double = 0.2): Double {
        require(fraction in 0.0..1.0)
        // For a previous value of 350, a next value of 10 and a fraction of 0.2, the difference is
        // 20, so the result is 354 rather than a move backwards around the circle.
        return normalize(previous + difference(next, previous) * fraction)
    }

    fun bearing(lat: Double, lon: Double): Double {
        require(abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE && lat in -90.0..90.0 && lon in -180.0..180.0)
        val from = Math.toRadians(lat)
        val to = Math.toRadians(KAABAH_LAT)
        val deltaLon = Math.toRadians(KAABAH_LON - lon)
        val y = sin(deltaLon) * cos(to)
        val x = cos(from) * sin(to) - sin(from) * cos(to) * cos(deltaLon)
        // Near-zero x and y occur at the Kaabah itself or at its antipode, and at a pole the
        // direction depends on the meridian, so all of these are rejected.
        require(hypot(x, y) > 1e-10 && abs(lat) < 90.0) { "Bearing undefined at destination, antipode or pole" }
        return normalize(Math.toDegrees(atan2(y, x)))
    }

    /**
     * A positive declination increases the heading.
     */
    fun trueHeading(magnetic: Double, declination: Double): Double =
        normalize(magnetic + declination)
}
